/*
 * A short example of the library pieces that the app holds and does not call, run on the start's
 * host: it posts JSON with net.dorlatra.JsonPoster, reads the default account back with
 * SignInCache and writes a few values with SafeParcelWriter. Its input is on the command line:
 * URL JSON ACCOUNT_ID ACCOUNT_JSON.
 */
package com.obvinia.device;

import android.app.Application;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.storage.SignInCache;
import com.google.android.gms.common.internal.parcel.SafeParcelWriter;

import net.dorlatra.HttpError;
import net.dorlatra.JsonCallback;
import net.dorlatra.JsonPoster;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    public static void main(String[] args) {
        if (args.length != 4) {
            System.out.println("usage: LibraryExample URL JSON ACCOUNT_ID ACCOUNT_JSON");
            System.exit(2);
        }
        // Robolectric loads this class again in its own class loader: the input goes over as a property.
        System.setProperty("library.example.args", String.join("\n", args));
        System.exit(Start.run(LibraryExample.class) ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("library.example.args").split("\n");
        post(args[0], new JSONObject(args[1]));
        Application app = RuntimeEnvironment.getApplication();
        Host.storeSignInAccount(app, args[2], args[3]);
        GoogleSignInAccount account = SignInCache.getInstance(app).getDefaultSignInAccount();
        System.out.println("default sign-in account: " + (account == null ? "none" : account.getId() + " " + account.getEmail()));
        parcel(args[0], args[2], account != null);
    }

    /** Posts the JSON once on the calling thread and once on the poster's pool. */
    private static void post(String url, JSONObject json) throws InterruptedException {
        JsonPoster.getInstance().postJson(url, json, false, new Printer("calling thread", null));
        CountDownLatch answered = new CountDownLatch(1);
        JsonPoster.getInstance().postJson(url, json, true, new Printer("pool", answered));
        if (!answered.await(30, TimeUnit.SECONDS)) {
            System.out.println("pool: no answer in 30 s");
        }
    }

    private static class Printer implements JsonCallback {
        private final String where;
        private final CountDownLatch answered;

        Printer(String where, CountDownLatch answered) {
            this.where = where;
            this.answered = answered;
        }

        public void onSuccess(HttpError result) {
            print("onSuccess", result);
        }

        public void onError(HttpError result) {
            print("onError", result);
        }

        private void print(String outcome, HttpError result) {
            System.out.println(where + " (" + Thread.currentThread().getName() + "): " + outcome + ": " + result
                    + (result.isRetryable() ? " (sent again later)" : ""));
            if (answered != null) {
                answered.countDown();
            }
        }
    }

    /** Writes the values under a header, then reads them back by the writer's layout. */
    private static void parcel(String url, String accountId, boolean found) {
        Parcel parcel = Parcel.obtain();
        int start = SafeParcelWriter.beginHeader(parcel);
        SafeParcelWriter.writeString(parcel, 2, url, false);
        SafeParcelWriter.writeString(parcel, 3, accountId, false);
        SafeParcelWriter.writeBoolean(parcel, 4, found);
        SafeParcelWriter.finishHeader(parcel, start);
        System.out.println("parcel: " + parcel.dataSize() + " bytes");

        parcel.setDataPosition(0);
        int header = parcel.readInt();
        int size = size(parcel, header);
        System.out.println("  header " + (header & 0xFFFF) + ": " + size + " bytes");
        int end = parcel.dataPosition() + size;
        while (parcel.dataPosition() < end) {
            int field = parcel.readInt();
            int id = field & 0xFFFF;
            int fieldSize = size(parcel, field);
            int next = parcel.dataPosition() + fieldSize;
            Object value = id == 4 ? (Object) (parcel.readInt() != 0) : parcel.readString();
            System.out.println("  field " + id + " (" + fieldSize + " bytes): " + value);
            parcel.setDataPosition(next);
        }
        parcel.recycle();
    }

    /** A field's size: in the header's high half, or in the next int after the marker 0xFFFF. */
    private static int size(Parcel parcel, int header) {
        return (header >>> 16) == 0xFFFF ? parcel.readInt() : header >>> 16;
    }
}
