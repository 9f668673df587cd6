package com.solberio.allilocal.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class PhoneAuth2 extends Activity {

	private EditText edit_auth_num;
	private String auth_num;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_auth2);
		
		
		edit_auth_num = (EditText)findViewById(R.id.edit_input_phone);
		Button btn_next = (Button)findViewById(R.id.next);
		
		
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				auth_num = edit_auth_num.getText().toString().trim();
			
                if(auth_num.length() != 4){
                	Toast.makeText(getApplicationContext(), R.string.toast_invalid_auth2, Toast.LENGTH_SHORT).show();
                	return;
                }
                
                
                
                if(ILocalSingleton.getInstance().auth_num.equals(auth_num) ) {
                	StringBuffer sb = new StringBuffer();
                	sb.append("1");
                	FileOutputStream fos;
					try {
						fos = openFileOutput("buy.txt", MODE_WORLD_READABLE);
						fos.write(sb.toString().getBytes());	
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
                	Intent intent = getIntent();
	  				setResult(RESULT_OK, intent);
                	finish();
                }
                else{
                	Toast.makeText(getApplicationContext(), R.string.toast_invalid_auth2, Toast.LENGTH_SHORT).show();
                }
			}

        });	
	}
	
}
