/*
 * Stand-in for the persistence library's database configuration (obfuscated name kept): the open
 * helper factory, context, file name and the migrations the builder was given.
 */
package a.a.b.b;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    public final a.a.b.a.c.c_2 a;
    public final Context b;
    public final String c;
    private final List<a.a.b.b.k.a_2> migrations;

    a_2(a.a.b.a.c.c_2 factory, Context context, String name, List<a.a.b.b.k.a_2> migrations) {
        this.a = factory;
        this.b = context;
        this.c = name;
        this.migrations = migrations;
    }

    /**
     * The migrations that lead from one version to another, taking the longest step at each
     * version; null when no chain of migrations reaches the target.
     */
    List<a.a.b.b.k.a_2> findMigrationPath(int start, int end) {
        List<a.a.b.b.k.a_2> path = new ArrayList<>();
        while (start < end) {
            a.a.b.b.k.a_2 best = null;
            for (a.a.b.b.k.a_2 migration : migrations) {
                if (migration.startVersion == start && migration.endVersion <= end
                        && (best == null || migration.endVersion > best.endVersion)) {
                    best = migration;
                }
            }
            if (best == null) {
                return null;
            }
            path.add(best);
            start = best.endVersion;
        }
        return start == end ? path : null;
    }
}
