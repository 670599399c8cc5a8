/*
 * Holds values for one day as public mutable fields: day, weekday, month and year numbers,
 * colours, selection and importance flags, event and diary counts, and a list of colour ints that
 * starts empty for each instance.
 */
package info.selmevia.taskmanager;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.ArrayList;

public class DayData implements Serializable{
	public String desc = "";
	
	public boolean bSelected = false;
	public boolean bThisMonth = false;
        
	public int dayNum;
	public int weekdayNum;
	public int dayColor;
	public int bgColor;

	public int monthNum;
	public int yearNum;
	public Drawable bgDrawable = null;
	public boolean bTargetDate = false;
	public boolean bSpecialLunar = false;
	public boolean bImportant = false; // 是否重要節日. 例如: 星期日，節日，本地公眾假期; 

	public int numEvent = 0;
	public int numDiary = 0;
	
	public ArrayList<Integer> drawColorList = new ArrayList<Integer>();
}
