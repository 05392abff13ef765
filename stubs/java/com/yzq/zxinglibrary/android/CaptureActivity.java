// Stand-in for the zxing scanner's CaptureActivity (the camera cannot run here): shows 扫描中 and decodes nothing;
// the camera's side hands over the scanned text through handleDecode, which returns it as the extra codedContent.
package com.yzq.zxinglibrary.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class CaptureActivity extends AppCompatActivity {

    public static final String CODED_CONTENT = "codedContent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText("扫描中");
        setContentView(textView);
    }

    /** A decoded code: returned to the caller with RESULT_OK, and the scanner closes. */
    public void handleDecode(String text) {
        Intent data = new Intent();
        data.putExtra(CODED_CONTENT, text);
        setResult(RESULT_OK, data);
        finish();
    }
}
