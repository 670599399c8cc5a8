package info.selmevia.taskmanager;

import android.support.v7.app.AppCompatActivity;

/**
 * 添加一个新的使用
 */
public class AddUsageActivity extends AppCompatActivity {
}
