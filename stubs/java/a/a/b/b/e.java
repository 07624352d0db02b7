/*
 * Stand-in for the persistence library's database builder (obfuscated name kept). It collects the
 * migrations and builds the generated "<Database>_Impl" class over a framework SQLite open helper.
 */
package a.a.b.b;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class e {
    public static <T extends f> Builder<T> a(Context context, Class<T> databaseClass, String name) {
        return new Builder<>(context, databaseClass, name);
    }

    public static class Builder<T extends f> {
        private final Context context;
        private final Class<T> databaseClass;
        private final String name;
        private final List<a.a.b.b.k.a_2> migrations = new ArrayList<>();

        Builder(Context context, Class<T> databaseClass, String name) {
            this.context = context;
            this.databaseClass = databaseClass;
            this.name = name;
        }

        public Builder<T> a(a.a.b.b.k.a_2 migration) {
            migrations.add(migration);
            return this;
        }

        @SuppressWarnings("unchecked")
        public T b() {
            T database;
            try {
                database = (T) Class.forName(databaseClass.getName() + "_Impl").getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create an instance of " + databaseClass.getName(), e);
            }
            database.init(new a_2(new a.a.b.a.c.c_2(), context, name, migrations));
            return database;
        }
    }
}
