/*
 * Shows a short toast whose default view is replaced by an inflated custom layout that shows the
 * text in fake bold.
 */
package me.sui.arizona.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import me.sui.arizona.R;

public class MToast {
    public static void show(Context context,String text){
        // makeText supplies the duration and text, but only the later setView decides what is
        // drawn.
        Toast toast = Toast.makeText(context,text,Toast.LENGTH_SHORT);
        //加载布局
        View view = LayoutInflater.from(context).inflate(R.layout.toast,null,false);
        //得到布局里的控件，设置值
        TextView tv = (TextView) view.findViewById(R.id.text);
        tv.setText(text);
        tv.getPaint().setFakeBoldText(true);//设置粗体
        //将自定义的View 设置给Toast
        toast.setView(view);
        toast.show();
    }
}
