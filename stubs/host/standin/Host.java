// Stand-in for the host's part of Android in a run under Robolectric: it starts an activity as
// the launcher does, runs the main looper in step with the clock, starts each activity that the
// app starts and destroys each that finishes, and prints each screen's texts and each dialog.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class Host {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Activity, ActivityController<? extends Activity>> running = new LinkedHashMap<>();
	private final Map<Activity, String> shownTexts = new LinkedHashMap<>();
	/** Every activity started, in order. */
	public final List<Activity> activities = new ArrayList<>();
	/** Intents that no activity of the app answers, such as the package installer's. */
	public final List<Intent> others = new ArrayList<>();
	private AlertDialog shownDialog;

	public Activity start(Class<? extends Activity> activity) {
		return launch(new Intent(app, activity));
	}

	private Activity launch(Intent intent) {
		Class<? extends Activity> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		System.out.println("host: start " + type.getSimpleName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		running.put(controller.get(), controller);
		activities.add(controller.get());
		return controller.get();
	}

	/**
	 * Runs the app until done says so (true) or timeoutMs pass (false). Started activities are
	 * taken and done is asked before the looper runs again, so a test can stop right there.
	 */
	public boolean runUntil(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
					launch(next);
				} else {
					System.out.println("host: open " + next.getAction() + " " + next.getData() + " " + next.getType());
					others.add(next);
				}
			}
			for (Activity activity : new ArrayList<>(running.keySet())) {
				if (activity.isFinishing()) {
					System.out.println("host: finish " + activity.getClass().getSimpleName());
					running.remove(activity).pause().stop().destroy();
				} else {
					printTexts(activity);
				}
			}
			printDialog();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** An activity of this class runs and is not finishing. */
	public boolean isUp(Class<? extends Activity> type) {
		for (Activity activity : running.keySet()) {
			if (type.isInstance(activity) && !activity.isFinishing()) {
				return true;
			}
		}
		return false;
	}

	/** The dialog that is showing, or null. */
	public AlertDialog dialog() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private void printTexts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		String shown = activity.getClass().getSimpleName() + ": " + String.join(" | ", texts);
		if (!shown.equals(shownTexts.put(activity, shown))) {
			System.out.println("screen " + shown);
		}
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private void printDialog() {
		AlertDialog dialog = dialog();
		if (dialog == null || dialog == shownDialog) {
			return;
		}
		shownDialog = dialog;
		System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			Button button = dialog.getButton(which);
			if (button != null && button.getVisibility() == View.VISIBLE) {
				System.out.println("dialog button: " + button.getText());
			}
		}
	}
}
