/*
 * Adapts a list of SpotMarker objects to list rows that each show the marker's name. The adapter
 * keeps the caller's list itself rather than a copy, so getCount and getView read its current size
 * and order on each call.
 */
package jp.syravia.kodairabousai;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MarkerDataAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater = null;
    private Context context;
    private ArrayList<SpotMarker> list;

    public MarkerDataAdapter(Context context, ArrayList<SpotMarker> list) {
        this.context = context;
        this.list = list;
        layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
    }

    //リストのサイズを返す
    public int getCount() {
        return list.size();
    }

    //positionで指定された位置のオブジェクトを返す
    public Object getItem(int position) {
        return list.get(position);
    }

    //positionで指定された位置のアイテムidを返す
    public long getItemId(int position) {
        // The row id is just the position, so an id refers to a different spot if the list is
        // reordered.
        return position;
    }

    //positionで指定された位置のViewを返す
    public View getView(int position, View convertView, ViewGroup parent) {

        //dataArrayList の position番目のデータを取得
        SpotMarker item = (SpotMarker)getItem(position);

        // ListView の項目いち個のviewの作成
        View listItemView = layoutInflater.inflate(R.layout.list_item, null);
        // A new row is inflated on every call and convertView is not reused; with a null parent
        // the row root's layout_ attributes are not applied.
        TextView listItem = (TextView)listItemView.findViewById(R.id.list_item);

        // DetaListのアイテムを設定する
        listItem.setText(item.name);

        return listItemView;

    }
}
