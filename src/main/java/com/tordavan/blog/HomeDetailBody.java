/*
 * Shows one blog article passed in the intent under HOMEDATA_KEY, loads its full text, counts and
 * author avatar, and lets the reader like it, comment on it or open related screens. Every network
 * job goes through the one BackgroundTask: onClick or onCreate set pendingAction and the task's
 * data, then call start. bindHandler picks the request by pendingAction and fills a Message, and
 * dispatchMessage reads the same what codes and bundle keys to update the views. pendingAction,
 * the task data slot and bitmapCache are shared between those two methods, so they must be set
 * before start is called.
 */
package com.tordavan.blog;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordavan.blog.api.ArticleApi;
import com.tordavan.blog.api.BackgroundTask;
import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.cache.ContentFormatter;
import com.tordavan.blog.cache.FadeVisibility;
import com.tordavan.blog.listener.HandlerBinder;
import com.tordavan.blog.model.BlogItem;
import com.tordavan.blog.util.MessageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class HomeDetailBody extends BaseActivity implements View.OnClickListener, 
	View.OnCreateContextMenuListener,HandlerBinder{
	
	private TextView topicView;
	private TextView createAtView;
	private TextView screenNameView;
	
	private Button commentsButton;
	private Button likeCountButton;
	private ImageView avatarView;
	private Button readerCountsButton;
	private ImageButton likeButton;
	private ImageButton reloadButton;
	/**
	 * Selects the request the next task run makes: 1 loads the article and avatar, 2 saves a
	 * comment, 3 recommends the article. It starts at 1, so the run begun in onCreate loads the
	 * page.
	 */
	private int pendingAction = 1;
	private WebView textWebView;	
	private LinearLayout contentLayout;
	private ImageView contentReloadView;
	private RelativeLayout commentPanel;
	private EditText commentEdit;
	private Dialog sendDialog;
	/**
	 * Holds the width and height of the avatar placeholder's drawable, filled in initViews and
	 * handed to the task as the size the downloaded avatar is scaled to.
	 */
	private final int[] imageSize = new int[2];
	/**
	 * Holds scaled avatars keyed by the MD5 of their URL, kept for this activity instance so a
	 * reload does not download the same image again.
	 */
	private final HashMap bitmapCache = new HashMap();
	/**
	 * The task's data slot holds either the imageSize array for a load or the comment String for a
	 * send, and bindHandler reads it according to pendingAction.
	 */
	private final BackgroundTask taskHelper = new BackgroundTask();
	private FadeVisibility loadingHelper;
	
	/**
	 * Stretches the bitmap to exactly width by height when it is smaller in both dimensions.
	 * Otherwise only dimensions at or above the target are shrunk to it, and a smaller one keeps
	 * scale 1. For example, a 40x40 source with target 80x80 is scaled by 2.0 both ways to 80x80,
	 * while a 100x40 source with the same target gets scaleX 0.8 and scaleY 1, giving 80x40.
	 */
	private Bitmap scaleBitmap(Bitmap source, int width, int height){
		Bitmap scaled;
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		float scaleY = 1.0F;
		if ((sourceWidth < width) && (sourceHeight < height)) {
			Matrix matrix = new Matrix();
			float scaleX = 1.0F;
			if (sourceWidth <= width)
				scaleX = (float) width / sourceWidth;
			if (sourceHeight <= height)
				scaleY = (float) height / sourceHeight;
			matrix.postScale(scaleX, scaleY);
			scaled = Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight,matrix, true);
		} else {
			Matrix matrix = new Matrix();
			float scaleX = 1.0F;
			if (sourceWidth >= width)
				scaleX = (float) width / sourceWidth;
			if (sourceHeight >= height)
				scaleY = (float) height / sourceHeight;
			matrix.postScale(scaleX, scaleY);
			scaled = Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight,matrix, true);
		}
		return scaled;
	}
	
	private void initViews(){
		// Expects the intent to carry a BlogItem under HOMEDATA_KEY; without one the getScreenName
		// call below throws.
		BlogItem article = (BlogItem)getIntent().getSerializableExtra("HOMEDATA_KEY");
		this.reloadButton = ((ImageButton)findViewById(R.id.home_blogdetail_reload));
		// Enabled again in dispatchMessage once the first result of any kind arrives.
		this.reloadButton.setEnabled(false);
		this.avatarView = ((ImageView)findViewById(R.id.home_blogdetail_avatar));
		Drawable avatarBackground = this.avatarView.getBackground();
		this.imageSize[0] = avatarBackground.getIntrinsicWidth();
		this.imageSize[1] = avatarBackground.getIntrinsicHeight();
		// Must be set before onCreate starts the task, since the load case reads this array back
		// as the avatar target size.
		this.taskHelper.setData(this.imageSize);
		this.screenNameView = ((TextView)findViewById(R.id.home_blogdetail_screenname));
		this.screenNameView.setText(article.getScreenName());
		this.readerCountsButton = ((Button)findViewById(R.id.home_blogdetail_readercounts));
		// Counts show "0" until the article arrives. The like handler later parses
		// likeCountButton's text with Integer.valueOf, so that text has to stay a plain number.
		this.readerCountsButton.setText("0");
		this.commentsButton = ((Button)findViewById(R.id.home_blogdetail_comments));
		this.commentsButton.setText("0");
		this.topicView = ((TextView)findViewById(R.id.home_blogdetail_topic));
		this.topicView.setText(article.getTopic());
		this.createAtView = ((TextView)findViewById(R.id.home_blogdetail_createat));
		String time= article.getCreateAt();
		this.createAtView.setText(ContentFormatter.getInstance(this).formatTimeAgo(time));
		this.likeButton = ((ImageButton)findViewById(R.id.home_blogdetail_like));
		this.likeCountButton = ((Button)findViewById(R.id.home_blogdetail_likecount));
		this.likeCountButton.setText("0");
		this.textWebView = ((WebView)findViewById(R.id.home_blogdetail_text));
		enableTextSelection();
		textWebView.setOnCreateContextMenuListener(this);
		WebSettings settings = this.textWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setAppCacheEnabled(true);
		settings.setSupportZoom(true);
		settings.setDefaultTextEncodingName("UTF-8");
		textWebView.setOnTouchListener(this);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		this.contentLayout = ((LinearLayout)findViewById(R.id.m_linearlayout));
		this.contentReloadView = ((ImageView)findViewById(R.id.home_blogdetail_conterreload));
		this.commentPanel = ((RelativeLayout)findViewById(R.id.home_blogdetail_commpanel));
		this.commentEdit = ((EditText)findViewById(R.id.home_blogdetail_editcomment));
		Resources res = getResources();
		// The first 7 characters, exactly "[smile]", are covered by the ImageSpan below, so the
		// comment icon appears in their place before the hint text.
		SpannableString hint = SpannableString.valueOf("[smile]\t" + res.getString(R.string.edit_comment));
		Drawable commentIcon = res.getDrawable(R.drawable.tordavan_v1_0_blogpage_comment_icon);
		// An ImageSpan draws its drawable within the drawable's bounds, so they are set to the
		// icon's intrinsic size first.
		commentIcon.setBounds(0, 0, commentIcon.getIntrinsicWidth(),commentIcon.getIntrinsicHeight());
		hint.setSpan(new ImageSpan(commentIcon, ImageSpan.ALIGN_BASELINE), 0, 7,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		this.commentEdit.setHint(hint);
	}
	
	private void enableTextSelection(){
		// Runs only below API level 10. Each reflective call is tried in turn, and any exception
		// moves on to the next fallback.
		if (Build.VERSION.SDK_INT < 10) {
			try {
				WebView.class.getMethod("selectText").invoke(this.textWebView);
			} catch (Exception e) {
				try {
					WebView.class.getMethod("emulateShiftHeld").invoke(this.textWebView);
				} catch (Exception e2) {
					new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0).describeContents();
				}
			}
		}
	}
	
	@Override
	public void bindHandler(Handler handler) {
		// The message's what code and bundle carry the result to dispatchMessage: 0 article
		// loaded, 1 request refused or empty, 2 comment saved, 3 recommendation accepted, -1
		// protocol error with error_message, -2 JSON error.
		Message message = handler.obtainMessage();
		Bundle data = message.getData();
		BlogItem article = (BlogItem)getIntent().getSerializableExtra("HOMEDATA_KEY");
		try {
			ArticleApi articleApi = new ArticleApi(HomeDetailBody.this);
			long articleId = article.getBlogId();
			long userId = article.getUserId();
			switch(pendingAction){
			case 1:
				BlogItem loadedArticle = articleApi.fetchArticle(article.getBlogId());
				if (loadedArticle != null) {
					String avatarUrl = article.getProfileImageUrl();
					// The avatar URL comes from the intent's item, not the freshly loaded one, and
					// the MD5 of that URL is the bitmapCache key.
					String avatarKey = AppUtils.md5(avatarUrl);
					// Avatar failures are caught here on their own, so the loaded article is still
					// put under home_info below.
					try {
						if (bitmapCache.containsKey(avatarKey))
							data.putParcelable("image_bitmap",(Parcelable) bitmapCache.get(avatarKey));
						else {
							InputStream input = new URL(avatarUrl).openStream();
							Bitmap avatar = BitmapFactory.decodeStream(input);
							input.close();
							// For the load action the task data is the imageSize array set in
							// initViews or by the reload handler.
							int[] size = (int[]) taskHelper.getData();
							Bitmap scaledAvatar = scaleBitmap(avatar,size[0], size[1]);
							bitmapCache.put(avatarKey, scaledAvatar);
							data.putParcelable("image_bitmap",scaledAvatar);
						}
					} catch (IOException e) {
						if(e!=null){
							message.what = -3;
							e.printStackTrace();
						}
					}
					data.putSerializable("home_info", loadedArticle);
					message.what = 0;
				}else message.what = 1;				
				break;
			case 2:
				// For the send action the task data is the comment text stored by the send button
				// handler.
				String commentText =taskHelper.getData().toString();
				if(articleApi.saveComment(commentText, articleId, userId,article.getTopic())){
				data.putString("comment_text", commentText);
				message.what = 2;
				}else message.what = 1;
				break;
			case 3:
				if(articleApi.recommendArticle(userId, articleId))
					message.what = 3;
				else message.what = 1;
				break;
			default : break;			
			}
		} catch (ClientProtocolException e) {
			if(e!=null){
			message.what=-1;
			data.putString("error_message", e.getMessage());
			e.printStackTrace();}
		} catch (JSONException e) {
			if(e!=null){
			message.what=-2;
			e.printStackTrace();}
		}
		handler.sendMessage(message);
	}
	
	@Override
	public void dispatchMessage(Message message) {
		// Every result, success or failure, ends the loading state and re-enables the reload
		// button.
		this.loadingHelper.fadeOut(this.contentLayout, false);
		this.reloadButton.setEnabled(true);
		Bundle data = message.getData();
		switch (message.what) {
		default:
			break;
		case -3:
			MessageUtil.showToast(HomeDetailBody.this,
					R.string.avatar_loader_failure);
			break;
		case -2:
		// A JSON error and a refused request are handled alike: a failed page load hides the
		// comment panel and shows the reload image, and a failed send closes the waiting dialog.
		case 1:		
			switch(pendingAction){
			case 1:
				loadingHelper.fadeOut(commentPanel, false);
				loadingHelper.fadeIn(contentReloadView);
				break;
			case 2:
				if(sendDialog !=null)sendDialog.dismiss();
				
				break;
			default : break;
			}	
			MessageUtil.showToast(HomeDetailBody.this,
					R.string.server_request_time);
			break;
			
		case -1:
			String error = data.getString("error_message");
			switch(pendingAction){
			case 1:
				loadingHelper.fadeOut(commentPanel, false);
				loadingHelper.fadeIn(contentReloadView);
				break;
			case 2:
				if(sendDialog !=null)sendDialog.dismiss();
				break;
			default : break;
			}	
			
			MessageUtil.showToast(HomeDetailBody.this, error);
			;break;
		case 0:
			BlogItem article = (BlogItem)data.getSerializable("home_info");
			
			if(!article.isCommentEnabled())loadingHelper.fadeOut(commentPanel, false);
				
			// The avatar is set only when the bundle holds a Bitmap, which both the cache hit and
			// the fresh download put under image_bitmap.
			Parcelable pic = data.getParcelable("image_bitmap");
			if(pic!=null && pic instanceof Bitmap)
				avatarView.setBackgroundDrawable(new BitmapDrawable((Bitmap)pic));
			
			this.likeCountButton.setText(Integer.toString(article.getGoodCount()));
			this.readerCountsButton.setText(Integer.toString(article.getReaderCount()));
			this.commentsButton.setText(Integer.toString(article.getCommentCount()));
			String html = ContentFormatter.getInstance(HomeDetailBody.this).wrapHtml(article.getText());
			// With a null base URL the WebView treats the page as about:blank, so relative links
			// in the text have no page address to resolve against.
			this.textWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8",null);
			break;
		case 2:
			// After a saved comment the box is cleared, and the comment list for the same article
			// is opened with the intent's item passed on as COMMENT_KEY.
			if(sendDialog !=null)sendDialog.dismiss();
			commentEdit.setText("");
			MessageUtil.showToast(HomeDetailBody.this,R.string.send_success);
			Intent intent = new Intent(HomeDetailBody.this,HomeCommentBody.class);
			intent.putExtra("COMMENT_KEY", getIntent().getSerializableExtra("HOMEDATA_KEY"));
			startActivity(intent);
			break;
		case 3:
			// The like is counted locally from the number shown instead of reloading, so "12"
			// becomes 13. The tag set below is what onClick checks to refuse a second like.
			int likeCount = Integer.valueOf(likeCountButton.getText().toString());
			++likeCount;
			likeButton.setImageResource(R.drawable.tordavan_v1_0_icon_like_feed);
			likeButton.setTag(Boolean.valueOf(true));
			likeCountButton.setText(Integer.toString(likeCount));
			break;
		}
	}
	
	@Override
	public void onLoadEnd() {
		// Closes the activity whenever the task calls this back.
		finish();
	}
	

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.home_blogdetail_reload:
		case R.id.home_blogdetail_conterreload:
			if (taskHelper.isRunning()) break; // a tap while a request runs is ignored
			this.pendingAction = 1;
			this.taskHelper.setData(this.imageSize); // a sent comment left its text there
			// Swaps the reload image for the loading layout, which dispatchMessage fades out again
			// when the result arrives.
			loadingHelper.fadeOut(contentReloadView, false);
			loadingHelper.fadeIn(contentLayout);
			taskHelper.start();
			break;
		case R.id.home_blogdetail_likecount:
		case R.id.home_blogdetail_like:
			if (this.taskHelper.isRunning()) break; // a tap while a request runs is ignored
			// A non-null tag means this screen already recorded a like, so only the first
			// successful tap sends a recommendation.
			if (this.likeButton.getTag() == null) {
				this.pendingAction = 3;
				if (!this.taskHelper.isRunning())this.taskHelper.start();
			} else MessageUtil.showToast(HomeDetailBody.this,R.string.page_like_repeat);
			break;
		case R.id.home_blogdetail_sendcomment:
			String content = this.commentEdit.getText().toString();
			// Whitespace-only text counts as empty and is refused with a toast.
			if (content.trim().length() == 0) MessageUtil.showToast(HomeDetailBody.this,R.string.send_comment_error);
			else {
				// While another request runs, the tap does nothing and the text stays in the box.
				if (!this.taskHelper.isRunning()) {
					sendDialog = new Dialog(this, R.style.LoadingDialog);
					sendDialog.setContentView(R.layout.send_dialog_layout);
					// The user cannot cancel the dialog; dispatchMessage dismisses it on success
					// or on a failed send.
					sendDialog.setCancelable(false);
					sendDialog.show();
					this.pendingAction = 2;
					this.taskHelper.setData(content);
					this.taskHelper.start();
				}
			}			
			break;
		case R.id.home_blogdetail_avatar:
			Serializable data = getIntent().getSerializableExtra("HOMEDATA_KEY");
			// Opens the author's profile by user id only when the intent holds a BlogItem.
			if (data != null && data instanceof BlogItem) {
				BlogItem info = (BlogItem)data;
				Intent intent = new Intent(HomeDetailBody.this,UserInformationBody.class);
				intent.putExtra("USERID_KEY", info.getUserId());
				startActivity(intent);
			} break;
			
		case R.id.home_blogdetail_comments:
			Intent intent = new Intent(HomeDetailBody.this,HomeCommentBody.class);
			intent.putExtra("COMMENT_KEY", getIntent().getSerializableExtra("HOMEDATA_KEY"));
			startActivity(intent);
			break;
		default:break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_home_detail_layout);
		initViews();
		// The fade helper is built after initViews and before the task starts, since
		// dispatchMessage uses it on every result.
		this.loadingHelper = new FadeVisibility(this);
		// The callback is set before start, so the first run, with pendingAction still 1, loads
		// the article.
		this.taskHelper.setCallback(this);
		this.taskHelper.start();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}
}
