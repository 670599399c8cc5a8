/*
 * Lets the user pick a reminder time that PrefsUtil stores as an hour and a minute. onCreateDialog
 * loads the stored time into the static Calendar and shows it on a button. Tapping the button or
 * its image opens WesternTimePickerFragment, which writes the chosen time into the same Calendar
 * and refreshes the button. Only the OK button copies the Calendar's hour and minute back into
 * preferences, so the static fields must be set by onCreateDialog before the picker runs.
 */
package info.selmevia.taskmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ReminderConfigDialog extends DialogFragment {
	/**
	 * H:mm gives 24-hour text with no leading zero on the hour, e.g. 7:05 or 19:30.
	 */
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
	private Context context = null;

	/**
	 * Static so the nested static picker can update it through updateTimeText.
	 */
	private static Button timeWestButton;
	
	/**
	 * Holds the time being edited, shared by this dialog and the picker, until OK saves it.
	 */
	private static Calendar calendar;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        context = getActivity();

        // Reloads stored values so onCreateDialog reads the current hour and minute.
        PrefsUtil.getDefault(context).reloadAll();
		if (getActivity() == null)
			dismiss();

	}

	static ReminderConfigDialog newInstance() {
		ReminderConfigDialog frag = new ReminderConfigDialog();
		Bundle args = new Bundle();
		frag.setArguments(args);

		return frag;
	}

	private static void updateTimeText() {

        // Needs both timeWestButton and calendar, which onCreateDialog sets.
        timeWestButton.setText(timeFormat.format(calendar.getTime()));
	}

    private View dialogView;

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(context.getString(R.string.reminder_set))

		.setPositiveButton(context.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The Calendar reflects any picker changes; nothing is written to
						// preferences before this point.
						int hourValue = calendar.get(Calendar.HOUR_OF_DAY);
						int minValue = calendar.get(Calendar.MINUTE);

                        PrefsUtil.getDefault(context).setOnHourValue(hourValue);
                        PrefsUtil.getDefault(context).setOnMinValue(minValue);
					}
				})
		.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		dialogView = inflater.inflate(R.layout.reminder_config, null);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);

		timeWestButton = (Button) dialogView.findViewById(R.id.btnTimeWest);
		timeWestButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogFragment newFragment = new WesternTimePickerFragment();
				// The picker opens as a separate dialog through the activity's fragment manager.
				newFragment.show(getActivity().getSupportFragmentManager(), "Time");

			}
		});

		// The image opens the same picker as the button.
		this.timeWestImage = (ImageView) dialogView.findViewById(R.id.ivTimeWest);
		this.timeWestImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogFragment newFragment = new WesternTimePickerFragment();
				newFragment.show(getActivity().getSupportFragmentManager(), "Time");

			}
		});
		

		// getInstance starts at the current date and time, and only hour and minute are replaced;
		// stored values 7 and 30 make the button read 7:30.
		calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, PrefsUtil.getDefault(context).getOnHourValue());
        calendar.set(Calendar.MINUTE, PrefsUtil.getDefault(context).getOnMinValue());

		// Runs after the Calendar is set, so the button shows the stored time.
		updateTimeText();


		builder.setView(dialogView);

		return builder.create();

	}

	public void setDiaryMainListActivity(MainActivity mainListActivity) {

	}

	/**
	 * Static, as the framework requires to recreate a fragment; it reaches the dialog only through
	 * the static calendar and updateTimeText.
	 */
	public static class WesternTimePickerFragment extends DialogFragment implements
			TimePickerDialog.OnTimeSetListener {
		/**
		 * The picker opens at the Calendar's time, which is the stored time or the last one
		 * picked.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current time as the default values for the picker
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);

			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, hour, minute,
					true);
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			
			// Changes only the shared Calendar; the time is saved only if OK is then pressed in
			// the outer dialog.
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			updateTimeText();
		}
	}

	private ImageView timeWestImage;
}
