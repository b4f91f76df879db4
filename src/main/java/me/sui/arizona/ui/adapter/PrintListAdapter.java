/*
 * Adapts a list of print jobs in the cart to ListView rows. It turns each job's settings into
 * short display text: sidedness, a handout-layout label, page count, copies and file name. Both
 * lists are held by reference, so the owner updates them and then notifies the adapter to redraw.
 */
package me.sui.arizona.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.sui.arizona.R;
import me.sui.arizona.model.bean.result.PrintInCartResult;

/**
 * Read-only rows for print jobs in the cart; no click handling. The tick of each row follows the
 * owner's list of ticked positions.
 */
public class PrintListAdapter extends BaseAdapter {
    private Context context;
    private List<PrintInCartResult.PrintInfo> mList;
    /**
     * Ticked positions as decimal strings; position 3 is ticked when this list holds "3".
     */
    private List<String> positions;
    private LayoutInflater inflater;
    /**
     * Scratch holder that is reassigned on each getView call.
     */
    private ViewHolder viewHolder;
    public PrintListAdapter(Context context, List<PrintInCartResult.PrintInfo> mList, List<String> positions) {
        this.context = context;
        this.mList = mList;
        this.positions = positions;
        inflater=LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList!=null?mList.size():0;
    }

    @Override
    public Object getItem(int position) {
        return mList!=null?mList.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when jobs are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            // Inflated once per row view; the child views looked up here travel with the view as
            // its tag.
            convertView=inflater.inflate(R.layout.item_print_list,null);
            viewHolder=new ViewHolder();
            viewHolder.choose=(ImageView)convertView.findViewById(R.id.item_printline_choose);
            viewHolder.docName=(TextView)convertView.findViewById(R.id.item_printline_docname);
            viewHolder.number=(TextView)convertView.findViewById(R.id.item_printline_number);
            viewHolder.pagecount=(TextView)convertView.findViewById(R.id.item_printline_pagecount);
            viewHolder.style1=(TextView)convertView.findViewById(R.id.item_printline_style1);
            viewHolder.style2=(TextView)convertView.findViewById(R.id.item_printline_style2);
            convertView.setTag(viewHolder);
        }else{
            viewHolder=(ViewHolder)convertView.getTag();
        }
        PrintInCartResult.PrintInfo printInfo=mList.get(position);
        // The list is read at each bind, so a changed tick appears on screen only once the row is
        // bound again.
        viewHolder.choose.setImageResource(positions.contains(String.valueOf(position))?R.mipmap.ic_pay_choose:R.mipmap.ic_pay_notchoose);
        // getBothside must parse as an integer. "0" gives the one-sided label, any other number
        // gives the two-sided label, and a non-numeric value throws.
        viewHolder.style1.setText(Integer.parseInt(printInfo.getBothside())==0?"单面":"双面");
        String handouts="";
        // A switch on a String throws if getHandouts returns null. A code outside the six listed
        // leaves the label empty.
        switch (printInfo.getHandouts()){
            case "X11":
                handouts="一页一面";
                break;
            case "X21":
                handouts="一页两面";
                break;
            case "X31":
                handouts="一页三面";
                break;
            case "X22":
                handouts="一页四面";
                break;
            case "X32":
                handouts="一页六面";
                break;
            case "X33":
                handouts="一页九面";
                break;
        }
        viewHolder.style2.setText(handouts);
        // The page count and copies are concatenated as returned, inside fixed Chinese wording.
        viewHolder.pagecount.setText("打印页数"+printInfo.getPages()+"页");
        viewHolder.number.setText(printInfo.getCopies()+"份");
        viewHolder.docName.setText(printInfo.getFileName());
        return convertView;
    }
    static class ViewHolder{
        ImageView choose;
        TextView docName;
        TextView number;
        TextView pagecount;
        TextView style1;
        TextView style2;
    }
}
