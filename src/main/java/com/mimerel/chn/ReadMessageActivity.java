/*
 * Builds the read-message screen from one string extra in the launching intent. The string is
 * split into records by MACRO.SPLIT_LISTFRIEND_MARK and each record into fields by
 * MACRO.SPLIT_LISTFRIEND_PERSON_MARK. The third and fourth fields become a row's title and sender
 * in a SimpleAdapter over the mymessagelistitem layout. The count line reports how many rows were
 * kept, and the return button finishes the screen.
 */
package com.mimerel.chn;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mimerel.logic.MACRO;
import com.mimerel.logic.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 已读讯息清单Activity: lists the read messages MyMessageActivity passes in "read_message"
 * (records type#messageId#title#sender).
 */
public class ReadMessageActivity extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readmessage);

		List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
		String strReadMessage = (String) getIntent().getSerializableExtra(MACRO.READ_MESSAGE);
		// A missing or blank extra leaves the list empty, so the count line shows 0.
		if (StringUtils.isNotBlank(strReadMessage)) {
			String[] topInfo = strReadMessage.split(MACRO.SPLIT_LISTFRIEND_MARK);
			for (int i = 0; i < topInfo.length; i++) {
				String[] subInfo = topInfo[i].split(MACRO.SPLIT_LISTFRIEND_PERSON_MARK);
				// Records with fewer than four fields are dropped and not counted. For example, a
				// record of three fields adds no row and leaves the count unchanged.
				if (subInfo.length >= 4) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("Title", subInfo[2]);
					map.put("Sender", subInfo[3]);
					listData.add(map);
				}
			}
		}

		((TextView) findViewById(R.id.readmessage_textview_readmessagenumber)).setText(
				getString(R.string.readmessage_2) + " " + listData.size() + getString(R.string.readmessage_3));
		((ListView) findViewById(R.id.readmessage_listview_readmessage)).setAdapter(new SimpleAdapter(this, listData,
				R.layout.mymessagelistitem, new String[] { "Title", "Sender" }, new int[] {
						R.id.mymessagelistitem_textview_messagebodypart, R.id.mymessagelistitem_textview_messagesender }));

		findViewById(R.id.readmessage_button_return).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
