/*
 * Stand-in for the persistence library's table-change tracker (obfuscated name kept). It holds the
 * database's table names; nothing in this app observes changes.
 */
package a.a.b.b;

public class d {
    final String[] tableNames;

    public d(f database, String... tableNames) {
        this.tableNames = tableNames;
    }
}
