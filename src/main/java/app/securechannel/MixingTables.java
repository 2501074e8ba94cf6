package app.securechannel;

/**
 * Fixed 16-byte tables, one per slot index. The references are final, but the array contents stay
 * writable by any class in this package.
 */
final class MixingTables {


  final static byte[] readerTable10 = new byte[]{
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0
  };


  final static byte[] readerTable11 = new byte[]{
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0
  };


  final static byte[] coreTable3 = new byte[]{
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0
  };


  final static byte[] coreTable5 = new byte[]{
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0
  };

  final static byte[] coreTable4 = new byte[]{
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0
  };

  final static byte[] coreTable1 = new byte[]{
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0
  };

  final static byte[] coreTable7 = new byte[]{
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0
  };

  final static byte[] coreTable2 = new byte[]{
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0
  };

  final static byte[] coreTable6 = new byte[]{
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0
  };

}
