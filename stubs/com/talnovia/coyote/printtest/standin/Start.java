/*
 * The start: Robolectric hosts MainActivity from the manifest with the stand-in printer plugged in
 * (-Dprinter=none: no printer; -Dprinter=refused: USB permission refused), reads lines on standard
 * input and prints what the screen shows. Lines: click <id>, type <id> <text>, pick [file], show,
 * labels, usbServer.
 */
package com.talnovia.coyote.printtest.standin;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.talnovia.coyote.printtest.MainActivity;
import com.talnovia.coyote.printtest.usbServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String[] FIELDS = {"tearoff", "cutter_offset", "peeling_offset", "pple"};
    private static final String[] BOXES = {"tearoff_on", "tearoff_off", "cutter_on", "cutter_off", "peeling_on", "peeling_off"};
    private static final String[] LISTS = {"fontList", "formList", "graphicsList"};

    public static void main(String[] args) {
        List<Failure> failures = JUnitCore.runClasses(Start.class).getFailures();
        for (Failure failure : failures) {
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves threads running that would keep exec:java waiting.
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    private Activity activity;
    private int toastsSeen;
    private CharSequence dialogSeen;

    /** Starts MainActivity with the printer plugged in as asked; AsyncTasks run on the calling thread. */
    public static MainActivity launch(String printer) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if (!printer.equals("none")) {
            StandInPrinter.plugIn(RuntimeEnvironment.getApplication(), !printer.equals("refused"));
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Answers the file picker: the file, or no file when it is null. */
    public static void pick(Activity activity, File file) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = file == null ? null : new Intent().setData(Uri.fromFile(file));
        // The picker's result goes straight back to the activity without any picker screen. A null
        // file answers RESULT_CANCELED with no data Intent, which is what the activity gets when
        // the user backs out of the system picker.
        shadowOf(activity).receiveResult(picker, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void run() throws Exception {
        activity = launch(System.getProperty("printer", "granted"));
        news();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split(" ", 3);
            switch (words[0]) {
                case "click": view(words[1]).performClick(); break;
                case "type": ((EditText) view(words[1])).setText(words.length > 2 ? words[2].replace("\\n", "\n") : ""); break;
                case "pick": pick(activity, words.length > 1 ? new File(words[1]) : null); break;
                case "show": show(); break;
                case "labels": labels(); break;
                case "usbServer":
                    usbServer server = Robolectric.buildActivity(usbServer.class).setup().get();
                    System.out.println("usbServer found the printer's interfaces: " + server.bInterface);
                    break;
                case "": break;
                default: System.out.println("unknown line: " + line);
            }
            // Robolectric's paused main looper runs posted work only when idled. A device looper
            // runs it on its own. Idling here lets each line's UI updates, dialogs and toasts land
            // before news() reports them.
            ShadowLooper.idleMainLooper();
            news();
        }
    }

    private View view(String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /** Prints the toasts and the dialog that appeared since the last line. */
    private void news() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        CharSequence message = dialog != null && dialog.isShowing() ? shadowOf((ProgressDialog) dialog).getMessage() : null;
        if (message != null && !message.equals(dialogSeen)) {
            System.out.println("dialog: " + message);
        }
        dialogSeen = message;
    }

    private void show() {
        for (String id : FIELDS) {
            System.out.println(id + ": " + ((EditText) view(id)).getText());
        }
        for (String id : BOXES) {
            System.out.println(id + ": " + (((CheckBox) view(id)).isChecked() ? "[x]" : "[ ]"));
        }
        for (String id : LISTS) {
            ListView list = (ListView) view(id);
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                items.append(i == 0 ? "" : ", ").append(list.getAdapter().getItem(i));
            }
            System.out.println(id + ": " + items);
        }
    }

    private void labels() {
        if (StandInPrinter.current == null) {
            System.out.println("no printer");
            return;
        }
        for (List<StandInPrinter.TextLine> label : StandInPrinter.current.labels) {
            System.out.println("label:");
            for (StandInPrinter.TextLine text : label) {
                System.out.println("  " + text);
            }
        }
    }
}
