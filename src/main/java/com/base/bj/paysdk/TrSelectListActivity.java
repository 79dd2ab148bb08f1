/*
 * Shows a single-choice list whose contents depend on the integer reqCode extra. With 1 it
 * downloads bank entries on a background thread and lists their names; with 2 it lists two fixed
 * card-type labels. The worker thread parses the reply into a JSONObject and posts it to handler,
 * which runs on the main thread, fills banks and itemNames and refreshes the adapter behind the
 * ListView. Tapping a row hands the pick back to the caller through setResult, with reqCode as the
 * result code, and closes the screen.
 */
package com.base.bj.paysdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.base.bj.paysdk.domain.TrBank;
import com.velnozo.dolphindict.Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrSelectListActivity extends Activity 
{
	ListView listView ;
	private TextView titleView ;

	/**
	 * Created in onCreate over itemNames, so every change to itemNames has to be followed by
	 * notifyDataSetChanged on this adapter.
	 */
	ArrayAdapter adapter = null ;
	
	/**
	 * Stays -1 until onCreate reads the extra; any value other than 1 or 2 leaves the list empty.
	 */
	int reqCode = -1 ;
	/**
	 * Labels shown by the adapter; for banks they are filled in the same loop that adds to banks.
	 */
	List itemNames = new ArrayList() ;
	/**
	 * TrBank objects from the bank list reply, searched by name when a row is tapped.
	 */
	List banks = new ArrayList();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState) ;
		setContentView(R.layout.tr_activity_select_list);
		listView = (ListView) findViewById(R.id.lv_select_data);
		titleView =  (TextView) findViewById(R.id.tv_title);
        View backBt = this.findViewById(R.id.tr_back_bt);
        backBt.setOnClickListener(new View.OnClickListener() 
        {
	         public void onClick(View v) 
	         {
	        	 finish();
	         }
        });
        
		// Built before loadItems runs, because both branches of loadItems call
		// notifyDataSetChanged on it.
		adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1,itemNames);
		// 添加并且显示
		listView.setAdapter(adapter);
		// 添加项点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView arg0, View v, int position,long id) 
			{
				if(reqCode == 1)
				{
					Intent bankIntent = new Intent();
					// Matches the tapped label against bank names; the first match wins, and if
					// none matches the result Intent carries no SelBank extra.
					for(int i = 0; i < banks.size(); i++ )
					{
						TrBank tempBank = (TrBank)banks.get(i);
						if(tempBank.getName().equals(adapter.getItem(position)))
						{
							bankIntent.putExtra("SelBank",(Serializable) banks.get(i));
							break ;
						}
					}
					// The result code is reqCode itself (1 here, 2 below), so the caller tells the
					// two kinds of pick apart by that code.
					setResult(reqCode, bankIntent) ;
				}
				else if(reqCode == 2)
				{
					Intent bankIntent = new Intent();
					// The whole label is returned, digit prefix included, so the caller receives
					// both the number and the name.
					bankIntent.putExtra("SelCardType", (String) adapter.getItem(position));
					setResult(reqCode, bankIntent) ;
				}
				
				// Runs for every tap; with a reqCode outside 1 and 2 no result is set before
				// closing.
				finish() ;
			}
		});
		
		// Read after the click listener is installed but before loadItems, which branches on it.
		reqCode = this.getIntent().getIntExtra("reqCode", -1);
		loadItems() ;
	}
	
	private void loadItems()
	{
		if(this.reqCode == 1)
		{
			// Returns at once; the list stays empty until handler receives the reply.
			fetchBanks();
			titleView.setText("选择开户行") ;
		}
		else if(this.reqCode == 2)
		{
			titleView.setText("选择卡的类型") ;
			
			this.itemNames.clear() ;
			this.itemNames.add("0-借记卡");
			this.itemNames.add("1-信用卡");
			adapter.notifyDataSetChanged() ;
		}
	}
	
	private void fetchBanks()
	{
		Thread mThread = new Thread(new Runnable() {  
            @Override  
            public void run() {  
                try {   
                    URL url = new URL(Constants.address("http://192.168.2.193:8080/app/bank/queryBankList"));  
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
					conn.setRequestMethod("POST");  
				    conn.connect();  
				   
					// Lines are joined with no separator, so the body is parsed as one string with
					// its line breaks removed.
					BufferedReader in =new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;  
	                String json="";  
	                while ((line = in.readLine()) != null)  
	                {  
	                    json +=line;  
	                }  
	                in.close();
	                conn.disconnect();
	                
	                System.out.println("json==="+json);
	                // A malformed body throws here and falls into the catch, which sends message 2
	                // instead.
	                JSONObject obj= new JSONObject(json);
	                  
					Message msg = handler.obtainMessage();  
					msg.what = 1;  
					msg.obj = obj;  
					handler.sendMessage(msg);  
           
                } catch (Exception e) { 
                	e.printStackTrace();
                	// Any failure in connecting, reading or parsing is reported as what == 2, so
                	// handler shows a failure toast.
                	handler.sendEmptyMessage(2);
                }  
                
            }  
        });  
        mThread.start();  
	}
	
	/**
	 * Created with the no-argument constructor while the activity is constructed, so it runs on
	 * the main thread and may touch views; what 1 carries the parsed reply and what 2 means the
	 * request failed.
	 */
	Handler handler =new Handler()
	{
		public void dispatchMessage(android.os.Message msg) 
		{
			if(msg.what == 1)
			{
				JSONObject jsonObject = (JSONObject)msg.obj;
				try
				{
					// A status of -1 means the server refused; its tipMsg text is shown and the
					// list stays as it was.
					if(jsonObject.getInt("status") == -1)
					{
						showToast(jsonObject.getString("tipMsg"));
					}
					else
					{
						JSONObject infoJson = jsonObject.getJSONObject("result");
						JSONArray temp = infoJson.getJSONArray("banks");
						// An empty banks array leaves the list untouched and shows a failure
						// toast; a missing key throws and reaches the catch instead.
						if(temp == null || temp.length() == 0 )
						{
							showToast("操作失败！");
						}
						else
						{
							itemNames.clear() ;
							// Each element needs id, border, code and name; a missing field throws
							// and stops the loop part way, with earlier banks already added.
							for(int i=0;i< temp.length();i++)
							{
								TrBank bank = new TrBank();
								bank.setId(temp.getJSONObject(i).getLong("id"));
								bank.setBorder(temp.getJSONObject(i).getInt("border"));
								bank.setCode(temp.getJSONObject(i).getString("code"));
								bank.setName(temp.getJSONObject(i).getString("name"));
								
								banks.add(bank);
								
								itemNames.add(bank.getName()) ;
							}
							adapter.notifyDataSetChanged() ;
						}
					}
				}
				catch(Exception e)
				{
					showToast("订单创建失败！");
				}
			}
			else if(msg.what == 2)
			{
				showToast("操作失败！");
			}
		}
	};
	
	final void showToast(String tips)
	{
		Toast.makeText(this, tips, Toast.LENGTH_LONG).show();
	}
}
