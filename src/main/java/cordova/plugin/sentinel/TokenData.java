package cordova.plugin.sentinel;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to carry information back to JavaScript method
 */
public class TokenData implements Parcelable {

  private int Status;
  private String Expiry;
  private String AccessToken;

  private final String KEY_DATA = "data";
  private final String KEY_EXPIRY = "expiry";
  private final String KEY_STATUS = "status";
  private final String KEY_ACCESS_TOKEN = "accessToken";

  /**
   * Constructor.
   * @param expires Expiration time in milliseconds since the epoch.
   * @param status The status of the token.
   * @param accessToken The access token.
   */
  public TokenData(long expires, int status, String accessToken) {
    // Serialize expiry back to JS as ISO String
    Date date = new Date(expires);
    // An expiry of 1000 ms formats as "1970-01-01T00:00:01.000" followed by the GMT zone offset.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ",
      new Locale("en_US_POSIX"));
    // Date/time will always be in UTC/GMT
    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    this.Expiry = simpleDateFormat.format(date);
    this.Status = status;
    this.AccessToken = accessToken;
  }

  /**
   * Fields must be read in the same order writeToParcel writes them: status, expiry, access token.
   */
  protected TokenData(Parcel in) {
    this.Status = in.readInt();
    this.Expiry = in.readString();
    this.AccessToken = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(this.Status);
    parcel.writeString(this.Expiry);
    parcel.writeString(this.AccessToken);
  }

  public static final Creator<TokenData> CREATOR = new Creator<TokenData>() {
    @Override
    public TokenData createFromParcel(Parcel in) {
      return new TokenData(in);
    }

    @Override
    public TokenData[] newArray(int size) {
      return new TokenData[size];
    }
  };

  /**
   * The result is nested under "data", for example {"data":{"expiry":..., "status":200,
   * "accessToken":...}}.
   */
  public JSONObject jsonSerialize() {
    JSONObject json = new JSONObject();
    try {
      JSONObject data = new JSONObject();
      data.put(KEY_EXPIRY, this.Expiry);
      data.put(KEY_STATUS, this.Status);
      data.put(KEY_ACCESS_TOKEN, this.AccessToken);
      json.put(KEY_DATA, data);
    } catch (JSONException jsonEx) {
      // Keys are fixed non-null strings and values are strings or an int, so put is not expected
      // to throw here.
      throw new IllegalStateException("JSONException thrown in violation of contract", jsonEx);
    }
    return json;
  }
}
