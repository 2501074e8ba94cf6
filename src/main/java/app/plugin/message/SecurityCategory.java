/*
 * Ranks device protection levels by code, from 0x0100 (none) up to 0x0500 (hardware), with 0xFFFF
 * for unknown, and converts codes back to constants.
 */
package app.plugin.message;

public enum SecurityCategory {

	 UNKNOWN(0xFFFF)
	 ,NONE(0x0100)
	 ,NO_PROTECTION(0x0200)
	 ,SW_PROTECTION(0x0300)
	 ,OS_PROTECTION(0x0400)
	 ,HW_PROTECTION(0x0500);

	 private int value;

	 private SecurityCategory(int value) {
	        this.value = value;
	  }

	 /**
	  * Any code outside the listed set, for example 0x0600 or 0, maps to UNKNOWN instead of
	  * throwing, while fromValue(getValue()) returns the same constant for every member.
	  */
	 public static SecurityCategory fromValue(int value) {
		 switch (value) {
		 	case(0x0100): return SecurityCategory.NONE;
		 	case(0x0200): return SecurityCategory.NO_PROTECTION;
		 	case(0x0300): return SecurityCategory.SW_PROTECTION;
		 	case(0x0400): return SecurityCategory.OS_PROTECTION;
		 	case(0x0500): return SecurityCategory.HW_PROTECTION;
		 	case(0xFFFF): return SecurityCategory.UNKNOWN;
		 	default : return SecurityCategory.UNKNOWN;
		 }		 
	 }
	 public int getValue() {
		 return this.value;
	 }

	    public String toString() {
	        // Every stored code has a case, so UNKNOWN prints its own label and no constant
	        // reaches the default label.
	        switch (value) {
	            case 0x0100:
	                return "Security Category None";
	            case 0x0200:
	                return "Security Category No Protection";
	            case 0x0300:
	                return "Security Category SW Protection";
	            case 0x0400:
	                return "Security Category OS Protection";
	            case 0x0500:
	                return "Security Category HW Protection";
	            case 0xFFFF: 
	            	return "Security Category Unknown";	            	
	            default :
	                return "Unknown Security Category";
	        }
	    }
	
}
