/*
 * Holds a phone's device and SDK details: vendor, model, OS version, SDK version, push settings,
 * RF interfaces, OS type, security category and a forced flag. diff produces a DeviceInfo that
 * sets only the fields that changed between a saved and a current copy. hasData tells whether any
 * detail field is set. equals, hashCode, hasData and diff all cover the same nine detail fields
 * and leave out forced, so two objects differing only in forced are equal. toString prints only
 * the fields that are set.
 */
package app.config;

import app.plugin.message.RfInterfaces;
import app.plugin.message.SecurityCategory;
import app.plugin.request.OsType;
import app.plugin.request.PushType;

public class DeviceInfo {

  private String                    phoneVendor   = null;
  private String                    phoneModel    = null;
  private String                    phoneOsVersion= null;
  private String                    sdkVersion    = null;
  private PushType                  pushType      = null;
  private String                    pushToken     = null;
  private RfInterfaces              interfaces    = null;
  private OsType                    osType        = null;
  private SecurityCategory          securityCategory;

  private boolean                   forced        = false;

  public DeviceInfo(String phoneVendor, String phoneModel, String phoneOsVersion, String sdkVersion,
                    PushType pushType, String pushToken, RfInterfaces interfaces, OsType osType,
                    SecurityCategory securityCategory) {
    this.phoneVendor        = phoneVendor;
    this.phoneModel         = phoneModel;
    this.phoneOsVersion     = phoneOsVersion;
    this.sdkVersion         = sdkVersion;
    this.pushType           = pushType;
    this.pushToken          = pushToken;
    this.interfaces         = interfaces;
    this.osType             = osType;
    this.securityCategory   = securityCategory;

    forced = false;
  }


  /**
   * Leaves every field null and forced false, the starting point for diff.
   */
  public DeviceInfo() {

  }

  /**
   * Fields that are equal stay null in the result, and forced stays false. For example, saved
   * vendor "A" and current vendor "B" with all else equal gives a result with only phoneVendor "B"
   * set. Every field of savedDeviceInfo must be non-null, since equals is called on it. A field
   * that is null only in the current copy compares unequal and is copied as null, so it looks
   * unchanged.
   */
  public static DeviceInfo diff(DeviceInfo savedDeviceInfo, DeviceInfo currentDeviceInfo) {
    DeviceInfo diffDeviceInfo = new DeviceInfo();

    if(!savedDeviceInfo.getPhoneVendor().equals(currentDeviceInfo.getPhoneVendor())){
      diffDeviceInfo.phoneVendor = currentDeviceInfo.getPhoneVendor();
    }

    if(!savedDeviceInfo.getPhoneModel().equals(currentDeviceInfo.getPhoneModel())){
      diffDeviceInfo.phoneModel = currentDeviceInfo.getPhoneModel();
    }

    if(!savedDeviceInfo.getPhoneOsVersion().equals(currentDeviceInfo.getPhoneOsVersion())){
      diffDeviceInfo.phoneOsVersion = currentDeviceInfo.getPhoneOsVersion();
    }

    if(!savedDeviceInfo.getSdkVersion().equals(currentDeviceInfo.getSdkVersion())){
      diffDeviceInfo.sdkVersion = currentDeviceInfo.getSdkVersion();
    }

    if(!savedDeviceInfo.getPushType().equals(currentDeviceInfo.getPushType())){
      diffDeviceInfo.pushType = currentDeviceInfo.getPushType();
    }

    if(!savedDeviceInfo.getPushToken().equals(currentDeviceInfo.getPushToken())){
      diffDeviceInfo.pushToken = currentDeviceInfo.getPushToken();
    }

    if(!savedDeviceInfo.getInterfaces().equals(currentDeviceInfo.getInterfaces())){
      diffDeviceInfo.interfaces = currentDeviceInfo.getInterfaces();
    }

    if(!savedDeviceInfo.getOsType().equals(currentDeviceInfo.getOsType())){
      diffDeviceInfo.osType = currentDeviceInfo.getOsType();
    }

    if(!savedDeviceInfo.getSecurityCategory().equals(currentDeviceInfo.getSecurityCategory())){
      diffDeviceInfo.securityCategory = currentDeviceInfo.getSecurityCategory();
    }

    return  diffDeviceInfo;
  }

  public void setOsType(OsType osType) {
    this.osType = osType;
  }

  public void setPushType(PushType pushType) {
    this.pushType = pushType;
  }

  public void setInterfaces(RfInterfaces interfaces) {
    this.interfaces = interfaces;
  }

  public void setSecurityCategory(SecurityCategory securityCategory) {
    this.securityCategory = securityCategory;
  }

  /**
   * Compares the nine detail fields null-safely and requires the exact same class, so a subclass
   * instance is never equal to a DeviceInfo.
   */
  @Override
  public boolean equals(Object obj) {

    // self check
    if (this == obj) {
      return true;
    }
    // null check
    if (obj == null) {
      return false;
    }
    // type check and cast
    if (DeviceInfo.class != obj.getClass()) {
      return false;
    }

    final DeviceInfo other = (DeviceInfo) obj;

    if ((phoneVendor != null) ? !phoneVendor.equals(other.phoneVendor) : (other.phoneVendor != null)){
      return false;
    }
    if ((phoneModel != null) ? !phoneModel.equals(other.phoneModel) : (other.phoneModel != null)){
      return false;
    }
    if ((phoneOsVersion != null) ? !phoneOsVersion.equals(other.phoneOsVersion) : (other.phoneOsVersion != null)){
      return false;
    }
    if ((interfaces != null) ? !interfaces.equals(other.interfaces) : (other.interfaces != null)){
      return false;
    }
    if ((pushType != null) ? !pushType.equals(other.pushType) : (other.pushType != null)){
      return false;
    }
    if ((pushToken != null) ? !pushToken.equals(other.pushToken) : (other.pushToken != null)){
      return false;
    }
    if ((osType != null) ? !osType.equals(other.osType) : (other.osType != null)){
      return false;
    }
    if ((securityCategory != null) ? !securityCategory.equals(other.securityCategory) : (other.securityCategory != null)){
      return false;
    }
    if ((sdkVersion!= null) ? !sdkVersion.equals(other.sdkVersion) : (other.sdkVersion != null)){
      return false;
    }

    return true;
  }

  /**
   * Combines the same nine fields as equals, with 17 as the seed and 31 as the multiplier, and 0
   * for a null field, so equal objects always hash alike.
   */
  @Override
  public int hashCode() {
    int hashCode = 17;

    hashCode = hashCode * 31 + ((phoneVendor     != null) ? phoneVendor.hashCode() : 0);
    hashCode = hashCode * 31 + ((phoneModel       != null) ? phoneModel.hashCode() : 0);
    hashCode = hashCode * 31 + ((phoneOsVersion   != null) ? phoneOsVersion.hashCode() : 0);
    hashCode = hashCode * 31 + ((sdkVersion       != null) ? sdkVersion.hashCode() : 0);
    hashCode = hashCode * 31 + ((pushType         != null) ? pushType.hashCode() : 0);
    hashCode = hashCode * 31 + ((pushToken        != null) ? pushToken.hashCode() : 0);
    hashCode = hashCode * 31 + ((interfaces       != null) ? interfaces.hashCode() : 0);
    hashCode = hashCode * 31 + ((osType           != null) ? osType.hashCode() : 0);
    hashCode = hashCode * 31 + ((securityCategory != null) ? securityCategory.hashCode() : 0);

    return hashCode;
  }

  public OsType getOsType() {
    return osType;
  }

  public void setPhoneOsVersion(String phoneOsVersion) {
    this.phoneOsVersion = phoneOsVersion;
  }

  public String getPhoneModel() {
    return phoneModel;
  }

  public void setPhoneVendor(String phoneVendor) {
    this.phoneVendor = phoneVendor;
  }

  public String getPhoneOsVersion() {
    return phoneOsVersion;
  }

  public void setPushToken(String pushToken) {
    this.pushToken = pushToken;
  }

  public String getPhoneVendor() {
    return phoneVendor;
  }

  public void setSdkVersion(String sdkVersion) {
    this.sdkVersion = sdkVersion;
  }

  public String getPushToken() {
    return pushToken;
  }

  public PushType getPushType() {
    return pushType;
  }

  public String getSdkVersion() {
    return sdkVersion;
  }

  public SecurityCategory getSecurityCategory() {
    return securityCategory;
  }

  public RfInterfaces getInterfaces() {
    return interfaces;
  }

  public void setPhoneModel(String phoneModel) {
    this.phoneModel = phoneModel;
  }

  public void setForced(boolean forced) {
    this.forced = forced;
  }

  public boolean isForced() {
    return forced;
  }

  /**
   * The push token is printed as is. forced is appended only when some detail field is set; an
   * object with just forced set prints the "without data" text.
   */
  @Override
  public String toString() {
    String logLine;

    if(hasData()) {
      logLine = "SDK Device Info with data:";
      if(phoneVendor != null) {
        logLine = logLine + " -> Phone Vendor: " + phoneVendor;
      }

      if(phoneModel != null) {
        logLine = logLine + " -> Phone Model: " + phoneModel;
      }

      if(phoneOsVersion != null) {
        logLine = logLine + " -> Phone OS Version: " + phoneOsVersion;
      }

      if(sdkVersion != null) {
        logLine = logLine + " -> SDK Version: " + sdkVersion;
      }

      if(pushType != null) {
        logLine = logLine + " -> Push Type: " + pushType;
      }

      if(pushToken != null) {
        logLine = logLine + " -> Push Token: " + pushToken;
      }

      if(interfaces != null) {
        logLine = logLine + " -> Interfaces: " + interfaces.toString();
      }

      if(osType != null) {
        logLine = logLine + " -> Phone OS Type: " + osType.toString();
      }

      if(securityCategory != null) {
        logLine = logLine + " -> Security Category " + securityCategory.toString();
      }

      logLine = logLine + " -> forced: " + forced;
    }
    else {
      logLine = "SDK Device Info without data";
    }

    return logLine;
  }

  /**
   * True when at least one of the nine detail fields is non-null; forced does not count. A diff of
   * two equal objects returns false.
   */
  public boolean hasData() {
    boolean deviceDataExist = false;

    deviceDataExist = sdkVersion != null;
    deviceDataExist = phoneVendor != null ? true :deviceDataExist;
    deviceDataExist = phoneModel != null ? true :deviceDataExist;
    deviceDataExist = phoneOsVersion != null ? true :deviceDataExist;
    deviceDataExist = pushType != null ? true :deviceDataExist;
    deviceDataExist = pushToken!= null ? true :deviceDataExist;
    deviceDataExist = interfaces != null ? true :deviceDataExist;
    deviceDataExist = osType!= null ? true :deviceDataExist;
    deviceDataExist = securityCategory!= null ? true :deviceDataExist;

    return deviceDataExist;
  }
}
