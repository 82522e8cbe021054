/*
 * Lists every called number from contacts_log, newest first, and returns the chosen one to the
 * caller as the "result" extra with RESULT_OK. The cursor is read fully and closed before the list
 * is shown.
 */
package com.prirara.zeo.ui.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prirara.zeo.db.CallLogHelper;

import java.util.ArrayList;
import java.util.List;

/*
 * The numbers called, newest first; the one chosen goes back as the "result" extra
 */
public class CallHistoryFragment extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Final so the click listener can read it.
    final List<String> numbers = new ArrayList<String>();
    CallLogHelper helper = new CallLogHelper(this);
    helper.openDatabase();
    // _id DESC puts the latest insert first, and a number called twice is listed twice.
    Cursor cursor = helper.query("select contact_id from contacts_log ORDER BY _id DESC");
    while (cursor.moveToNext()) {
      numbers.add(cursor.getString(0));
    }
    cursor.close();
    ListView list = new ListView(this);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, numbers));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("result", numbers.get(position)));
        finish();
      }
    });
    setContentView(list);
  }
}
