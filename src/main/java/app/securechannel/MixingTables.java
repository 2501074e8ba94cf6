package app.securechannel;

/**
 * Fixed 32-byte tables, one per slot index; the sw tables serve SW_PROTECTION. The references
 * are final, but the array contents stay writable by any class in this package.
 */
final class MixingTables {


  final static byte[] readerTable10 = new byte[32];


  final static byte[] readerTable11 = new byte[32];


  final static byte[] coreTable3 = new byte[32];


  final static byte[] coreTable5 = new byte[32];

  final static byte[] coreTable4 = new byte[32];

  final static byte[] coreTable1 = new byte[32];

  final static byte[] coreTable7 = new byte[32];

  final static byte[] coreTable2 = new byte[32];

  final static byte[] coreTable6 = new byte[32];

  final static byte[] swReaderTable10 = new byte[32];

  final static byte[] swReaderTable11 = new byte[32];

  final static byte[] swCoreTable1 = new byte[32];

  final static byte[] swCoreTable2 = new byte[32];

  final static byte[] swCoreTable3 = new byte[32];

  final static byte[] swCoreTable4 = new byte[32];

  final static byte[] swCoreTable5 = new byte[32];

  final static byte[] swCoreTable6 = new byte[32];

  final static byte[] swCoreTable7 = new byte[32];

}
