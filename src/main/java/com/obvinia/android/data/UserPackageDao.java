package com.obvinia.android.data;

import java.util.List;

public interface UserPackageDao {
    public int delete(UserPackage v);

    public List<UserPackage> getAll();

    public void insert(UserPackage userPackage);

    //get package entries that have no matching sha value in package_version table.
    public List<UserPackage> getOrphaned();

    public void deleteByName(String name);

    /**
     * Returns null when no row has this name.
     */
    public UserPackage getByName(String name);

    /**
     * Returns the number of rows changed; 0 means no row had this package's apk id.
     */
    public int update(UserPackage pkg);
}
