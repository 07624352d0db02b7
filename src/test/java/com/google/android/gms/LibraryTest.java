package com.google.android.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.storage.SignInCache;
import com.google.android.gms.common.internal.parcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void signInCacheReadsTheDefaultAccountOnlyWhenStoredAsJson() {
        Context app = RuntimeEnvironment.getApplication();
        SignInCache cache = SignInCache.getInstance(app);
        assertNull(cache.getDefaultSignInAccount());

        app.getSharedPreferences("com.google.android.gms.signin", 0).edit()
                .putString("defaultGoogleSignInAccount", "abc")
                .putString("googleSignInAccount:abc", "{\"id\":\"abc\",\"email\":\"user@example.com\"}").commit();
        assertEquals("user@example.com", cache.getDefaultSignInAccount().getEmail());

        app.getSharedPreferences("com.google.android.gms.signin", 0).edit()
                .putString("googleSignInAccount:abc", "not json").commit();
        assertNull(cache.getDefaultSignInAccount());
    }

    @Test
    public void safeParcelWriterFieldsReadBackByTheirLayout() {
        Parcel parcel = Parcel.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("key", "value");

        int start = SafeParcelWriter.beginHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 2, 77);
        SafeParcelWriter.writeString(parcel, 3, "text", false);
        SafeParcelWriter.writeString(parcel, 4, null, false);
        SafeParcelWriter.writeBundle(parcel, 5, bundle, false);
        SafeParcelWriter.finishHeader(parcel, start);
        int end = parcel.dataPosition();

        parcel.setDataPosition(0);
        assertEquals(20293 | 0xFFFF0000, parcel.readInt());
        assertEquals(end - 8, parcel.readInt());
        assertEquals(2 | (4 << 16), parcel.readInt());
        assertEquals(77, parcel.readInt());
        assertEquals(3 | 0xFFFF0000, parcel.readInt());
        int size = parcel.readInt();
        int textStart = parcel.dataPosition();
        assertEquals("text", parcel.readString());
        assertEquals(size, parcel.dataPosition() - textStart);
        assertEquals(5 | 0xFFFF0000, parcel.readInt());
        parcel.readInt();
        assertEquals("value", parcel.readBundle(getClass().getClassLoader()).getString("key"));
        assertEquals(end, parcel.dataPosition());
        parcel.recycle();
    }
}
