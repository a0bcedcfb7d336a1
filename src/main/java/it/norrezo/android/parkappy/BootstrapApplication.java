/*
 * Records itself as a static singleton, registers an ApplicationObserver on the process lifecycle
 * and fills the shared ParkingUtils cache with app id, model, OS, OS version, app version,
 * language and an Accept entry. It then reads two raw resources in full, passes both to
 * ParkingUtils.decryptAes, and loads the resulting bytes into a PKCS12 KeyStore. Every failure
 * along the way is logged, and startup continues.
 */
package it.norrezo.android.parkappy;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import app.parking.util.AppConstants;
import app.parking.util.ParkingUtils;

public class BootstrapApplication extends Application {


    /**
     * Read and written only through the synchronized accessors below, so the reference is visible
     * across threads.
     */
    protected PositionFragment appState;

    protected static String TAG = "BootstrapApplication";


    /**
     * Set at the start of onCreate; getInstance returns null before that point.
     */
    private static BootstrapApplication instance;

    public static synchronized BootstrapApplication getInstance() {
        return instance;
    }

    public synchronized PositionFragment getAppState() {
        return appState;
    }

    public synchronized void setAppState(PositionFragment appState) {
        this.appState = appState;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        instance = this;

        // The observer is registered with the application context first and then added to the
        // whole-process lifecycle.
        ApplicationObserver applicationObserver = new ApplicationObserver();
        applicationObserver.register(this.getApplicationContext());
        ProcessLifecycleOwner.get().getLifecycle().addObserver(applicationObserver);


        Log.i(TAG, "Create Bootstrap App");

        ParkingUtils p = ParkingUtils.INSTANCE;
        // The cache is filled once at startup, so any later code that reads it finds these values.
        p.getCache().put("XAO-APP-ID", "APP_ID_PLACEHOLDER");
        p.getCache().put("XAO-MODEL", AppConstants.MODEL);
        p.getCache().put("XAO-OS", "android");
        p.getCache().put("XAO-OS-VERSION", AppConstants.OS_VERSION);
        p.getCache().put("XAO-APP-VERSION", "1.6.6");
        p.getCache().put("XAO-APP-LANGUAGE", AppConstants.LANGUAGE);
        p.getCache().put("Accept", "application/json");

        // Load the keystore.
        ByteArrayInputStream clientCertificateInputStream = null;
        // Any failure while reading or decrypting leaves the stream null, and the keystore step
        // below is then skipped entirely.
        try {

            clientCertificateInputStream = new ByteArrayInputStream(ParkingUtils.INSTANCE.decryptAes(ParkingUtils.INSTANCE.readAllBytes(getResources().openRawResource(R.raw.feedpreview)), ParkingUtils.INSTANCE.readAllBytes(getResources().openRawResource(R.raw.feedupdates))));

        } catch (IOException e) {
            Log.e(TAG, "Client cert input stream, IO exception = " + e.getMessage() + " error");
        } catch (Exception e) {
            Log.e(TAG, "Client cert input stream, generic exception = " + e.getMessage() + " error");
        }

        if (clientCertificateInputStream != null) {

            try {
                // Each checked exception of getInstance and load is caught and logged on its own,
                // so a bad keystore never stops the application from starting.
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(clientCertificateInputStream, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
                Log.d(TAG,"Keystore cert loaded");
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "No such algorithm error: " + e.getMessage());
            } catch (CertificateException e) {
                Log.e(TAG, "Certificate Exception : " + e.getMessage());
            } catch (KeyStoreException e) {
                Log.e(TAG, "KeyStore Exception: " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "IO error: " + e.getMessage());
            }

        }
    }
}
