/*
 * Looks up the server URL for a tenant with a plain HTTPS GET to a fixed redirect address, without
 * using the shared web-service base class. sendWebServiceQuery opens the connection, hands a 200
 * reply body to parse, and turns failures into an ApplicationError code plus a message. parse
 * reads the JSON body with Gson into an EvremexCloud object and keeps its cloud URL. Results are
 * read afterwards through getUrl, getErrorCode and getErrorMessage; the error state starts as Ok
 * with a null message, so a fresh instance reports success until a query runs.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

import evremex.Android.WorkOrder.data.EvremexCloud;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass.ResponseErrorCodeEnum;

/**
 * Request to get the server address for a tenant
 */
public class yAuthURLWS {

    /**
     * Milliseconds, used for both the connect and the read timeout, so each phase may wait up to
     * 60 seconds.
     */
    private final static int TIMEOUT = 60000;

    private Context mContext;
    private String mTenantId;
    /**
     * Stays null unless parse reads a cloud URL.
     */
    private String mUrl;

    private ResponseErrorCodeEnum mErrorCode = ResponseErrorCodeEnum.Ok;
    private String mErrorMessage = null;


    public yAuthURLWS(Context context, String tenantID) {
        super();

        mContext = context;
        mTenantId = tenantID;
    }

    public String getUrl() {
        return mUrl;
    }

    public ResponseErrorCodeEnum getErrorCode() {
        return mErrorCode;
    }
    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void sendWebServiceQuery() {
        InputStream is = null;
        InputStream es = null;
        HttpURLConnection conn = null;

        try {
            // The tenant id is placed into the TenantId query value as given; Locale.US keeps the
            // formatting independent of the device locale.
            final URL url = new URL(String.format(Locale.US, "https://auth.example/authapi/mobilepublic/cloudredirect?TenantId=%s", mTenantId));
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(false);

            // Reading the response code sends the request; any status other than 200 is raised
            // with the server's reason text.
            final int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else {
                throw new Exception("Server Error: " + conn.getResponseMessage());
            }

            if (is != null) {
                parse(is);
            } else {
                throw new Exception("Invalid input stream");
            }
        }
        catch (SocketTimeoutException e) {
            // Timeouts are caught first so they get a fixed message rather than the exception
            // text.
            mErrorCode = ResponseErrorCodeEnum.ApplicationError;
            mErrorMessage = "Connection timed out";
        }
        catch (Exception e) {
            mErrorCode = ResponseErrorCodeEnum.ApplicationError;
            mErrorMessage = e.getMessage();

            // For a non-200 reply the server's error body, if any, is appended, e.g. "Server
            // Error: Not Found; " followed by the body lines.
            if(conn != null) {
                es = conn.getErrorStream();
                if(es != null) {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(es));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            // Each line read gets its newline back, since readLine strips it.
                            sb.append(line + "\n");
                        }
                        String eMsg = sb.toString();
                        mErrorMessage += "; " +  eMsg;
                    }
                    catch(Exception ex) {
                        // If the error body cannot be read, that failure's message is appended
                        // instead, so the original error text is kept.
                        mErrorMessage += "; " + ex.getMessage();
                    }
                }
            }
        }
        finally {
            // Streams are closed and the connection dropped on every path; a failure here is only
            // printed and never changes the recorded error.
            try {
                if( is != null) {
                    is.close();
                }
                if( es != null) {
                    es.close();
                }
                if( conn != null) {
                    conn.disconnect();
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * JSON failures are caught and recorded here rather than rethrown, so the caller's catch only
     * sees an exception from closing the reader.
     */
    protected void parse(InputStream ip) throws Exception {
        JsonReader jsonReader = null;
        try {
            jsonReader = new JsonReader(new InputStreamReader(ip, "UTF-8"));
            Gson gson = new GsonBuilder().create();

            final Type typeEvremexCloud = new TypeToken<EvremexCloud>() {}.getType();
            final EvremexCloud yc = gson.fromJson(jsonReader, typeEvremexCloud);
            // If Gson yields null, this call throws and is recorded as an ApplicationError with
            // mUrl left unchanged.
            mUrl = yc.getCloudURL();
        }
        catch (Exception e) {
            mErrorCode = ResponseErrorCodeEnum.ApplicationError;
            mErrorMessage = e.getLocalizedMessage();
        } finally {
            if (jsonReader != null) {
                jsonReader.close();
            }
        }
    }

}
