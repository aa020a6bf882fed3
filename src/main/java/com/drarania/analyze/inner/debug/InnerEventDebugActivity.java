/*
 * Debug screen for the inner events: a text box sends a custom Event by name, a button throws to
 * crash the app, and a switch stores a "1" or "0" flag under key_analyze_debug_time that the label
 * reflects.
 */
package com.drarania.analyze.inner.debug;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.drarania.analyze.R;
import com.drarania.analyze.event.Event;
import com.drarania.analyze.util.SharedUtil;

public class InnerEventDebugActivity extends AppCompatActivity {

    private Button crashBtn;
    private TextView timeTv;
    private Switch timeSw;
    private Button sendBtn;
    private EditText eventEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inner_event_debug);
        crashBtn = findViewById(R.id.crash_btn);
        sendBtn = findViewById(R.id.send_btn);
        timeTv = findViewById(R.id.time_setting_tv);
        timeSw = findViewById(R.id.time_sw);
        eventEt = findViewById(R.id.event_et);
        initView();
    }

    private void initView() {
        findViewById(R.id.back_tv).setOnClickListener(view -> {
            finish();
        });
        // The switch starts checked only when the stored flag is exactly "1"; a missing value
        // reads as the empty default and leaves it off.
        String v = SharedUtil.getString(this, "key_analyze_debug_time", "");
        timeSw.setChecked(!TextUtils.isEmpty(v) && TextUtils.equals("1", v));
        // 发送自定义事件
        sendBtn.setOnClickListener(view -> {
            // Uses whatever text is in the box as the event name, including an empty string, and
            // adds no parameters.
            new Event.Builder(eventEt.getText().toString())
                    .build()
                    .send();
        });
        // 触发崩溃
        crashBtn.setOnClickListener(view -> {
            // Division by zero throws an uncaught ArithmeticException on the main thread each time
            // the button is clicked.
            int t = 1 / 0;
        });

        // 切换测试 还是使用时间处理
        resetTextAndSw();
        // On each click the new checked state is saved first and the label is then reread from
        // storage, so label and stored flag stay in step.
        timeSw.setOnClickListener(view -> {
            SharedUtil.putString(this, "key_analyze_debug_time", timeSw.isChecked() ? "1" : "0");
            resetTextAndSw();
        });
    }

    private void resetTextAndSw() {
        String v = SharedUtil.getString(this, "key_analyze_debug_time", "");
        // Any value other than "1", such as "0" or the empty default, shows the 30 minute text.
        if (TextUtils.equals(v, "1")) {
            timeTv.setText("时间已重置为1min");
        } else {
            timeTv.setText("当前未设置，默认时间为30min");
        }
    }
}
