/*
 * The device session behind the start: boots the app (GlobalVars), shows its launcher activity and
 * answers one command a line from standard input. Not a test; Start runs it through JUnit so that
 * Robolectric hosts the app.
 */
package com.obvinia.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.obvinia.android.GlobalVars;
import com.obvinia.android.LoginActivity;
import com.obvinia.android.MainActivity;
import com.obvinia.android.service.AMActiveProtectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class Session {
    private Application app;
    private int logged = 0;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File device = Files.createTempDirectory("device").toFile();
        Host.boot(app, device);
        launch();
        Host.waitIdle(app, 5000);
        System.out.println("device storage: " + Host.storage);
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        System.out.print("> ");
        System.out.flush();
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (System.console() == null) {
                System.out.println(line);
            }
            if (line.equals("quit")) {
                break;
            }
            if (!line.isEmpty() && !line.startsWith("#")) {
                try {
                    command(line);
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
                Host.pump(app);
                report();
            }
            System.out.print("> ");
            System.out.flush();
        }
        System.out.println();
    }

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String arg = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? words[2] : "";
        String tail = line.substring(words[0].length()).trim();
        Activity activity = Host.current();
        switch (words[0]) {
            case "screen":
                screen(activity);
                break;
            case "type":
                ((TextView) view(activity, arg)).setText(rest);
                break;
            case "click":
                click(activity, tail);
                break;
            case "menu":
                Menu menu = menu(activity);
                if (!menu.performIdentifierAction(id(arg), 0)) {
                    System.out.println("no menu item " + arg);
                }
                break;
            case "setting":
                setting(activity, arg, rest);
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "launch":
                launch();
                break;
            case "wait":
                Host.waitIdle(app, 120000);
                break;
            case "install":
                Host.install(app, arg, new File(rest));
                break;
            case "put":
                System.out.println("put " + Host.put(arg, new File(rest)));
                break;
            case "alarm":
                System.out.println("alarms fired: " + Host.fireAlarms(app));
                break;
            case "job":
                System.out.println("jobs run: " + Host.runJobs(app));
                break;
            case "sql":
                sql(arg, rest);
                break;
            case "registered":
                registered(activity, Integer.parseInt(arg));
                break;
            default:
                System.out.println("unknown command: " + words[0]);
        }
    }

    /** Opens the launcher activity, as tapping the app's icon does; the app's data and process stay. */
    private void launch() {
        Host.launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LoginActivity.class));
    }

    /**
     * Tries only: after a sign-in, begins behind the licence check as a registered device, doing
     * what LoginTask does once a device is registered.
     */
    private void registered(Activity activity, int cid) {
        if (GlobalVars.token == null || GlobalVars.uid <= 0) {
            System.out.println("sign in first");
            return;
        }
        GlobalVars.cid = cid;
        AMActiveProtectionService.launchService(app, AMActiveProtectionService.newIntent(app));
        activity.startActivity(new Intent(activity, MainActivity.class).setPackage(app.getPackageName()));
        activity.finish();
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(name, "id", "android");
        }
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    private View view(Activity activity, String name) {
        View view = activity.findViewById(id(name));
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on this screen");
        }
        return view;
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void click(Activity activity, String target) {
        AlertDialog dialog = dialog();
        if (dialog != null) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                if (dialog.getButton(which) != null && dialog.getButton(which).getText().toString().equals(target)) {
                    dialog.getButton(which).performClick();
                    return;
                }
            }
        }
        ListView list = activity.findViewById(android.R.id.list);
        if (list != null) {
            for (int row = 0; row < list.getChildCount(); row++) {
                if (texts(list.getChildAt(row)).contains(target)) {
                    list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
                    return;
                }
            }
        }
        view(activity, target).performClick();
    }

    private Menu menu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Changes a setting as the user does on the settings screen, or in its file elsewhere. */
    private void setting(Activity activity, String key, String value) {
        Preference preference = null;
        if (activity != null) {
            PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
            if (fragment != null) {
                preference = fragment.findPreference(key);
            }
        }
        if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue(value);
        } else if (preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(value));
        } else if (preference instanceof MultiSelectListPreference) {
            ((MultiSelectListPreference) preference).setValues(new HashSet<>(Arrays.asList(value.split(","))));
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            if (value.equals("true") || value.equals("false")) {
                prefs.edit().putBoolean(key, Boolean.parseBoolean(value)).commit();
            } else {
                prefs.edit().putString(key, value).commit();
            }
        }
    }

    private void sql(String database, String statement) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(database).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            String verb = statement.trim().split("\\s+")[0].toLowerCase();
            if (verb.equals("select") || verb.equals("pragma")) {
                Cursor cursor = db.rawQuery(statement, null);
                try {
                    while (cursor.moveToNext()) {
                        StringBuilder row = new StringBuilder();
                        for (int column = 0; column < cursor.getColumnCount(); column++) {
                            if (column > 0) {
                                row.append('|');
                            }
                            row.append(cursor.getType(column) == Cursor.FIELD_TYPE_BLOB ? "<blob>" : cursor.getString(column));
                        }
                        System.out.println(row);
                    }
                } finally {
                    cursor.close();
                }
            } else {
                db.execSQL(statement);
            }
        } finally {
            db.close();
        }
    }

    private void screen(Activity activity) {
        if (activity == null) {
            System.out.println("no screen is open: `launch` opens the app");
            return;
        }
        System.out.println("activity: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
        AlertDialog dialog = dialog();
        if (dialog != null) {
            StringBuilder buttons = new StringBuilder();
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE) {
                    buttons.append(" [").append(dialog.getButton(which).getText()).append(']');
                }
            }
            System.out.println("dialog: \"" + shadowOf(dialog).getMessage() + "\"" + buttons);
        }
        Menu menu = menu(activity);
        for (int index = 0; index < menu.size(); index++) {
            MenuItem item = menu.getItem(index);
            System.out.println("menu: " + app.getResources().getResourceEntryName(item.getItemId()) + " \"" + item.getTitle() + "\"");
        }
    }

    private void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String name = view.getId() != View.NO_ID && view.getId() > 0 ? entryName(view.getId()) : null;
        if (view instanceof ListView) {
            System.out.println(indent + (name == null ? "list" : name) + ": " + ((ListView) view).getCount() + " rows");
            ListView list = (ListView) view;
            for (int row = 0; row < list.getChildCount(); row++) {
                View child = list.getChildAt(row);
                CheckBox box = findCheckBox(child);
                System.out.println(indent + "  row " + row + ": " + texts(child) + (box == null ? "" : box.isChecked() ? " [checked]" : " [unchecked]"));
            }
            return;
        }
        if (name != null && (view instanceof TextView || view instanceof ImageView)) {
            StringBuilder text = new StringBuilder(indent).append(name).append(": ");
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                text.append('"').append(textView.getText().toString().trim().replace("\n", "\\n")).append('"');
                if (textView.getError() != null) {
                    text.append(" error=\"").append(textView.getError()).append('"');
                }
            } else {
                text.append("image");
            }
            if (!view.isEnabled()) {
                text.append(" [disabled]");
            }
            if (view instanceof CheckBox) {
                text.append(((CheckBox) view).isChecked() ? " [checked]" : " [unchecked]");
            }
            System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int child = 0; child < group.getChildCount(); child++) {
                print(group.getChildAt(child), indent);
            }
        }
    }

    private String entryName(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    private static CheckBox findCheckBox(View view) {
        if (view instanceof CheckBox) {
            return (CheckBox) view;
        }
        if (view instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                CheckBox box = findCheckBox(((ViewGroup) view).getChildAt(child));
                if (box != null) {
                    return box;
                }
            }
        }
        return null;
    }

    private static String texts(View view) {
        if (view instanceof CheckBox) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                text.append(texts(((ViewGroup) view).getChildAt(child)));
            }
        }
        return text.toString();
    }

    /** Prints what the app logged at warning level and above, and the pages and settings it opened. */
    private void report() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int index = logged; index < logs.size(); index++) {
            ShadowLog.LogItem item = logs.get(index);
            if (item.type >= Log.WARN || (item.type == Log.INFO && item.tag.equals("MalwareScanner"))) {
                System.out.println((item.type == Log.INFO ? "I/" : item.type == Log.WARN ? "W/" : "E/") + item.tag + ": " + item.msg
                        + (item.throwable == null ? "" : " (" + item.throwable + ")"));
            }
        }
        logged = logs.size();
        for (String intent : Host.takeOpened()) {
            System.out.println("opened: " + intent);
        }
    }
}
