/*
 * Replaces each marker of the form [img src=name/] in a text with an image span showing the
 * drawable resource of that name. setText is overridden so text passed to it goes through
 * buildSpannable and is stored as spannable.
 */
package com.solvaria;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextViewWithImages extends AppCompatTextView {
	
	private static final Spannable.Factory factory = Spannable.Factory.getInstance();
	public TextViewWithImages(Context context, AttributeSet attrs) {
		super(context, attrs);		 
	}
	public static Spannable buildSpannable(Context context, CharSequence text) {
		Spannable spannable = factory.newSpannable(text);
		insertImageSpans(context, spannable);		
		return spannable;
	}	
	private static boolean insertImageSpans(Context context, Spannable spannable) {
		// The name allows only letters, digits and underscores, so "[img src=ic_star/]" matches
		// with group 1 "ic_star" while a name with a space or dash does not match.
		Matcher matcher = Pattern.compile("\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E").matcher(spannable);
		boolean hasImages = false;
				
		while (matcher.find()) {
			ImageSpan[] spans = spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class);
			boolean insertImage = true; 
			
			for (ImageSpan span : spans) {
				int spanStart = spannable.getSpanStart(span);
				int spanEnd = spannable.getSpanEnd(span);
		
				// Image spans lying wholly inside the marker are removed so reprocessing the same
				// text replaces them; one crossing the marker's edges stays and blocks insertion.
				if (spanStart >= matcher.start() && spanEnd <= matcher.end()) {
					spannable.removeSpan(span);
				} else {
					insertImage = false; // Image spans overlap, do not insert the image
					break;
				}
			}
			String imageName = spannable.subSequence(matcher.start(1), matcher.end(1)).toString().trim();
			
			// getIdentifier returns 0 when no drawable has this name.
			int drawableId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
			
			if (insertImage) {
			    spannable.setSpan(new ImageSpan(context, drawableId), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    hasImages = true;
			}
		}		
		return hasImages;
	}
	@Override
	public void setText(CharSequence text, BufferType type) {
		// The caller's buffer type is ignored, since image spans need a spannable buffer.
		super.setText(buildSpannable(getContext(), text), BufferType.SPANNABLE);
	}

}
