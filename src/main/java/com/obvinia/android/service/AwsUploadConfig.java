/*
 * Builds, once per process, the chain of objects needed to upload to S3. The bundled
 * awsconfiguration resource supplies the Cognito pool and region, which feed a caching credentials
 * provider. That provider feeds an S3 client, and the client plus the configuration build the
 * TransferUtility that upload tasks fetch through getTransferUtility. All four are static and
 * shared, so init must run with a Context before any upload.
 */
package com.obvinia.android.service;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.obvinia.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AwsUploadConfig {

    private static final String TAG = AwsUploadConfig.class.toString();

    private static CognitoCachingCredentialsProvider credentialsProvider = null;
    private static AmazonS3Client s3Client = null;

    // standard non-accelerated
    public static String s3Region = "us-east-1";

    // Cognito identity pool and its region; replaced by the values from awsconfiguration
    public static String poolId = "us-east-1:YOUR-IDENTITY-POOL-ID";
    public static String region = "us-east-1";

    private static AWSConfiguration awsConfiguration = null;
    private static TransferUtility transferUtility = null;

    /**
     * Each step runs only while its field is still null, so repeated calls keep the first objects,
     * and synchronized stops two threads from building duplicates. If the Cognito entry cannot be
     * read, the error is logged and the initial poolId and region are used.
     */
    public static synchronized void init(Context c) {
        if (awsConfiguration == null) {
            awsConfiguration = new AWSConfiguration(c, R.raw.awsconfiguration);
            try {
                JSONObject jsonObject = awsConfiguration.optJsonObject("CredentialsProvider").getJSONObject("CognitoIdentity").getJSONObject("Default");
                poolId = jsonObject.getString("PoolId");
                region = jsonObject.getString("Region");
            } catch (JSONException e) {
                Log.e(TAG, "Unable to get CognitoIdentity from config", e);
            }
        }

        if (credentialsProvider == null) {
            credentialsProvider = new CognitoCachingCredentialsProvider(c, poolId, Regions.fromName(region));
        }

        if (s3Client==null) {
            s3Client = new AmazonS3Client(credentialsProvider);
            // The S3 client uses s3Region, which is set apart from the Cognito region read above.
            s3Client.setRegion(Region.getRegion(Regions.fromName(s3Region)));
        }

        if (transferUtility == null) {
            transferUtility = TransferUtility.builder()
                    .context(c)
                    .awsConfiguration(awsConfiguration)
                    .s3Client(s3Client)
                    .build();
        }
    }

    /**
     * Throws instead of returning null, so a caller that skipped init fails at once;
     * UploadFileTask's catch logs it.
     */
    public static TransferUtility getTransferUtility() throws IllegalStateException {
        if (transferUtility == null) {
            throw new IllegalStateException("transferUtility is NULL.  AWSUploadConfig.init() has not been called");
        }
        return transferUtility;
    }

}
