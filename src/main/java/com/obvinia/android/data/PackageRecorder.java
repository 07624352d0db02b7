package com.obvinia.android.data;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.util.Log;

import com.obvinia.android.service.ServiceUtil;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Records installed packages in package_version, with their signing key in public_key, and purges
 * the versions that are no longer installed.
 */
public class PackageRecorder {
    private static final String TAG = PackageRecorder.class.toString();

    /**
     * Records one installed package: its APK's SHA-256, version, installer, size and label. A new
     * package, or one whose APK changed, sets the change flag. Returns the stored row, or null when
     * the APK cannot be hashed.
     */
    public static PackageRecord addPackage(AMDatabase db, PackageInfo p, String installerPackage, Long fileSize,
                                           ChangeFlag changeFlag, String appLabel) {
        String sha = ServiceUtil.getEncodedHashFromFile(p.applicationInfo.sourceDir);
        if (sha == null) {
            return null;
        }
        PackageRecordDao dao = db.packageRecordDao();
        long versionCode = p.getLongVersionCode();
        PackageRecord existing = dao.findByNameAndVersion(p.packageName, versionCode);
        if (existing != null && sha.equals(existing.getSha())) {
            return existing;
        }
        // A changed APK keeps its row id but loses the status the server gave the old file.
        dao.insert(new PackageRecord(existing == null ? 0 : existing.getId(), p.packageName, recordKey(db, p),
                (short) 0, versionCode, sha, installerPackage, fileSize, false, null, appLabel));
        changeFlag.set();
        return dao.findByNameAndVersion(p.packageName, versionCode);
    }

    /**
     * The public_key id of the package's first signing certificate, stored when it is new; null
     * when the package has no readable signature.
     */
    private static Integer recordKey(AMDatabase db, PackageInfo p) {
        if (p.signatures == null || p.signatures.length == 0) {
            return null;
        }
        try {
            String pkeySha = ServiceUtil.getSignatureHash(p.signatures[0]);
            Integer pkeyId = db.publicKeyDao().getPkeyIdBySha(pkeySha);
            if (pkeyId == null) {
                X509Certificate cert = ServiceUtil.getCertificateFromSignature(p.signatures[0]);
                db.publicKeyDao().insert(new PublicKey(0, ServiceUtil.getPublicKeyBytes(cert), pkeySha,
                        cert.getSubjectDN().getName(), cert.getIssuerDN().getName(),
                        cert.getSerialNumber().toString(), false));
                pkeyId = db.publicKeyDao().getPkeyIdBySha(pkeySha);
            }
            return pkeyId;
        } catch (Exception ex) {
            Log.e(TAG, "Unable to record the signing key of " + p.packageName, ex);
            return null;
        }
    }

    /**
     * Removes every package_version row whose id is not in keepIds, or with markOnly only flags
     * them as deleted.
     */
    public static void purgeVersions(AMDatabase db, int[] keepIds, final boolean markOnly) {
        List<Long> keep = new ArrayList<>();
        for (int id : keepIds) {
            keep.add((long) id);
        }
        List<Long> purge = new ArrayList<>();
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("select version_id from package_version", 0);
        Cursor cursor = db.query(query);
        try {
            while (cursor.moveToNext()) {
                if (!keep.contains(cursor.getLong(0))) {
                    purge.add(cursor.getLong(0));
                }
            }
        } finally {
            cursor.close();
            query.release();
        }
        SharedSQLiteStatement statement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                return markOnly ? "update package_version set deleted=1 where version_id=?"
                        : "delete from package_version where version_id=?";
            }
        };
        SupportSQLiteStatement stmt = statement.acquire();
        db.beginTransaction();
        try {
            for (long id : purge) {
                stmt.bindLong(1, id);
                stmt.executeUpdateDelete();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.release(stmt);
        }
        Log.d(TAG, "Purged package versions: " + purge);
    }
}
