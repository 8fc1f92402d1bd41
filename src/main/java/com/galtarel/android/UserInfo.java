/*
 * Flattens a Gigya SDK account into one object with public fields. The account identifiers,
 * timestamps and profile fields are copied, and the remaining fields are fixed to constants. The
 * constructor always marks the user as logged in, connected, a site user and not temporary,
 * whatever the account reports.
 */
package com.galtarel.android;

import com.gigya.android.sdk.account.models.GigyaAccount;

public class UserInfo {
    public String UID;
    public String UIDSignature;
    public long signatureTimestamp;
    public boolean isSiteUID = false;
    /**
     * The constructor never assigns provider or loginMode, so they keep these defaults.
     */
    public String provider="site";
    public String loginMode="standard";
    public String nickname;
    public String photoURL;
    public String thumbnailURL;
    public Integer birthDay;
    public Integer birthMonth;
    public Integer birthYear;
    public String gender;
    public boolean newUser = false;
    public String email;
    public String proxiedEmail;
    public String country;
    public String state;
    public String zip;
    public String firstName;
    public String lastName;
    public String profileURL;
    public Integer age;
    public boolean isLoggedIn = true;
    public boolean isConnected =true;
    public boolean isSiteUser=true;
    public long timestamp;
    /**
     * Holds the same value as UIDSignature, because the constructor copies getUIDSignature into
     * both fields.
     */
    public String UIDSig;
    public String loginProvider;
    public String loginProviderUID="";
    public boolean isTempUser=false;
    /**
     * The constructor copies this timestamp from the account but fixes oldestDataAge at 0 rather
     * than deriving it.
     */
    public long oldestDataUpdatedTimestamp = 0L ;
    public Integer oldestDataAge=0;
    public long time;
    public String statusReason = "OK";
    public Integer statusCode;
    public Integer errorCode;

    /**
     * Calls getProfile once for each profile field, so both the account and its profile must be
     * non-null or a NullPointerException is thrown. The field defaults above are assigned again
     * here with the same values.
     */
    public UserInfo(GigyaAccount account){

        this.UIDSignature = account.getUIDSignature();
        this.signatureTimestamp = account.getSignatureTimestamp();
        this.UID = account.getUID();
        this.isSiteUID = false;
        this.nickname = account.getProfile().getNickname();
        this.photoURL = account.getProfile().getPhotoURL();
        this.thumbnailURL = account.getProfile().getThumbnailURL();
        this.birthDay = account.getProfile().getBirthDay();
        this.birthMonth = account.getProfile().getBirthMonth();
        this.birthYear = account.getProfile().getBirthYear();
        this.gender = account.getProfile().getGender();
        this.email = account.getProfile().getEmail();
        this.proxiedEmail = account.getProfile().getProxyEmail();
        this.country = account.getProfile().getCountry();
        this.state = account.getProfile().getState();
        this.zip = account.getProfile().getZip();
        this.firstName = account.getProfile().getFirstName();
        this.lastName = account.getProfile().getLastName();
        this.profileURL = account.getProfile().getProfileURL();
        this.age = account.getProfile().getAge();
        this.isLoggedIn = true;
        this.isConnected = true;
        this.isSiteUser = true;
        // timestamp holds the account's creation time, while time below holds its last-updated
        // time.
        this.timestamp = account.getCreatedTimestamp();
        this.UIDSig = account.getUIDSignature();
        this.loginProvider = account.getLoginProvider();
        this.loginProviderUID = "";
        this.isTempUser = false;
        this.oldestDataUpdatedTimestamp = account.getOldestDataUpdatedTimestamp();
        this.oldestDataAge = 0;
        this.statusReason = "OK";
        this.statusCode = account.getStatusCode();
        this.time = account.getLastUpdatedTimestamp();
        this.errorCode = account.getErrorCode();
    }
}
