/*
 * A single AES-128 algorithm tag with a display name; any other code would print "Unknown
 * Algorithm".
 */
package app.securechannel.cipher;

enum CipherAlgorithm {
        eAlgo_AES128(0);

        private int code;

        private CipherAlgorithm(int code) {
            this.code = code;
        }

        public String toString() {
            switch (this.code) {
                case 0:
                    return "AES 128";
                default:
                    return "Unknown Algorithm";
            }
        }
}
