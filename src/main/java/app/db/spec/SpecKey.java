/*
 * Lists the key identifiers, grouped by the config and files databases, that each spec version
 * maps to a name or a number.
 */
package app.db.spec;

public enum SpecKey {
    kDbConfigDataVersion,
    kPluginFilesDataVersion,
    kDbConfigIv,
    kDbConfigKey,
    kDbConfigKeyVersion,
    kDbConfigMagicWord,
    kPluginFilesIv,
    kPluginFilesKey,
    kPluginFilesKeyVersion,
    kPluginFilesMagicWord,
    kDbConfigTableSecret,
    kkPluginFilesTableSecret

}
