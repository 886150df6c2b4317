/*
 * Turns a list of chat messages into bubble rows for a list view. add and remove update a private
 * list as well as the base adapter's own, and getCount and getItem read only the private list, so
 * items have to go in through add to be shown. getView compares each message with the one before
 * it to choose spacing and whether to show a day separator, and it draws delivery icons only for
 * the user's own messages.
 */
package com.galvizo.messenger.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvizo.messenger.R;
import com.galvizo.messenger.util.TrataInput;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DiscussArrayAdapter  extends ArrayAdapter<OneComment> {
	
    

	/**
	 * Backs getCount and getItem; add and remove keep it in step with the base adapter's list.
	 */
	private List<OneComment> listComment = new ArrayList<OneComment>();
	/**
	 * The view fields below are overwritten on every getView call, so they only ever refer to the
	 * row bound last.
	 */
	private TextView textComment;
	private TextView date;
	private ImageView sendingIcon;
	private ImageView sentIcon;
	private ImageView readIcon;
	private LinearLayout wrapperSendRead;
	private TextView textSent;
	private TextView textRead;
	private LinearLayout wrapperSeparator;
	private LinearLayout wrapperBubble;
	private LinearLayout wrapperTotal;
	private TextView separator;
	
	
	
	public DiscussArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	
	@Override
	public void add(OneComment object) {
		listComment.add(object);
		super.add(object);
	}

	@Override
	public void remove(OneComment object) {
		listComment.remove(object);
		super.remove(object);
	}
	
	@Override
	public int getCount() {
		return this.listComment.size();
	}

	@Override
	public OneComment getItem(int index) {
		return this.listComment.get(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
      
			// A new row is inflated on every call and convertView is not used, so each visibility
			// change below starts from the layout's defaults.
			View row = inflater.inflate(R.layout.listitem_discuss_left, parent, false);
			
			wrapperSeparator = (LinearLayout) row.findViewById(R.id.wrapperSeparator);
					
			wrapperBubble = (LinearLayout)row.findViewById(R.id.wrapperBubble);
			
			OneComment previousComment = null;
			
			// Position 0 has no previous message, which forces the wide-margin check off and the
			// day separator on.
			if(position > 0){
				previousComment = getItem(position - 1);
			}
			
			OneComment comment = getItem(position);
			
			
			textComment = (TextView) row.findViewById(R.id.comment);
			date = (TextView) row.findViewById(R.id.date);
			sendingIcon = (ImageView)row.findViewById(R.id.sendingIcon);
			sentIcon = (ImageView)row.findViewById(R.id.sentIcon);
			readIcon = (ImageView) row.findViewById(R.id.readIcon);

			textComment.setText(comment.comment);
			
			
			// A left message gets the other party's background and START gravity; any other
			// message gets the own-message background and END gravity.
			wrapperBubble.setBackgroundResource(comment.left ? R.drawable.message_their : R.drawable.message_mine);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = comment.left ? Gravity.START : Gravity.END;
			wrapperBubble.setLayoutParams(layoutParams);
			
			// Spacing depends on whether the sender side changed: their message after one of mine
			// gets 10 px margins on the left, top and right, while a run from the same side gets
			// only a 5 px top margin.
			if((previousComment != null) && (previousComment.left != comment.left)){
					wrapperTotal = (LinearLayout)row.findViewById(R.id.wrapperTotal);
					LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layout.setMargins(10, 10, 10, 0);
					wrapperTotal.setLayoutParams(layout);
			}else{
				wrapperTotal = (LinearLayout)row.findViewById(R.id.wrapperTotal);
				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.setMargins(0, 5, 0, 0);
				wrapperTotal.setLayoutParams(layout);
			}
			
			// For own messages, dataLong 0 marks a message not yet confirmed as sent, so the
			// sending icon shows and the time is hidden. Otherwise status picks the sent or read
			// icon, and any other status shows neither.
			if(!comment.left){
				date.setVisibility(View.VISIBLE);
				if(comment.dataLong == 0){
					sendingIcon.setVisibility(View.VISIBLE);
					date.setVisibility(View.GONE);
				}else if(comment.status == OneComment.RECEIVED){
					sentIcon.setVisibility(View.VISIBLE);
				}else if(comment.status == OneComment.READ){
					readIcon.setVisibility(View.VISIBLE);
				}
	
			}else{
				sendingIcon.setVisibility(View.GONE);
				sentIcon.setVisibility(View.GONE);
				readIcon.setVisibility(View.GONE);
			}
			
			// Set separator dates
			
			if(position != 0 && (previousComment == null || TrataInput.sdfDATABDV.format(new Date(comment.dataLong)).equals(TrataInput.sdfDATABDV.format(new Date(previousComment.dataLong))))){
				// Reached when the previous message formats to the same day string. Position 0, or
				// a message whose day string differs from the previous one, takes the else branch
				// instead.
				wrapperSeparator.setVisibility(View.GONE);
			}else{
				separator = (TextView) row.findViewById(R.id.separator);
				// With dataLong 0 the separator keeps whatever text and visibility the layout
				// gives it.
				if(comment.dataLong != 0){
					separator.setText(" "+TrataInput.sdfDATABDV.format(new Date(comment.dataLong))+" ");
					 wrapperSeparator.setVisibility(View.VISIBLE);
				}
			}
			
			// Still formatted when dataLong is 0, although the own-message branch has already
			// hidden this view in that case.
			date.setText(TrataInput.sdfShortDATACountDown.format(new Date(comment.dataLong)));
	
			return row;
    
		
	}

	/**
	 * Decodes the whole array; BitmapFactory returns null for bytes it cannot decode, and a null
	 * array throws when its length is read.
	 */
	public Bitmap decodeToBitmap(byte[] decodedByte) {
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);			
    }

	

	
}
