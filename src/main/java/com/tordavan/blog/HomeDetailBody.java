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
	private int pendingAction = 1;
	private WebView textWebView;	
	private LinearLayout contentLayout;
	private ImageView contentReloadView;
	private RelativeLayout commentPanel;
	private EditText commentEdit;
	private Dialog sendDialog;
	private final int[] imageSize = new int[2];
	private final HashMap bitmapCache = new HashMap();
	private final BackgroundTask taskHelper = new BackgroundTask();
	private FadeVisibility loadingHelper;
	
	private Bitmap scaleBitmap(Bitmap paramBitmap, int width, int height){
		Bitmap localBitmap;
		int i = paramBitmap.getWidth();
		int j = paramBitmap.getHeight();
		float f = 1.0F;
		if ((i < width) && (j < height)) {
			Matrix localMatrix2 = new Matrix();
			float f2 = 1.0F;
			if (i <= width)
				f2 = (float) width / i;
			if (j <= height)
				f = (float) height / j;
			localMatrix2.postScale(f2, f);
			localBitmap = Bitmap.createBitmap(paramBitmap, 0, 0, i, j,localMatrix2, true);
		} else {
			Matrix localMatrix1 = new Matrix();
			float f1 = 1.0F;
			if (i >= width)
				f1 = (float) width / i;
			if (j >= height)
				f = (float) height / j;
			localMatrix1.postScale(f1, f);
			localBitmap = Bitmap.createBitmap(paramBitmap, 0, 0, i, j,localMatrix1, true);
		}
		return localBitmap;
	}
	
	private void createHttpClient(){
		BlogItem localHomeInfo = (BlogItem)getIntent().getSerializableExtra("HOMEDATA_KEY");
		this.reloadButton = ((ImageButton)findViewById(R.id.home_blogdetail_reload));
		this.reloadButton.setEnabled(false);
		this.avatarView = ((ImageView)findViewById(R.id.home_blogdetail_avatar));
		Drawable localDrawable1 = this.avatarView.getBackground();
		int i = localDrawable1.getIntrinsicWidth();
		int j = localDrawable1.getIntrinsicHeight();
		this.imageSize[0] = i;
		this.imageSize[1] = j;
		this.taskHelper.setData(this.imageSize);
		this.screenNameView = ((TextView)findViewById(R.id.home_blogdetail_screenname));
		this.screenNameView.setText(localHomeInfo.getScreenName());
		this.readerCountsButton = ((Button)findViewById(R.id.home_blogdetail_readercounts));
		this.readerCountsButton.setText("0");
		this.commentsButton = ((Button)findViewById(R.id.home_blogdetail_comments));
		this.commentsButton.setText("0");
		this.topicView = ((TextView)findViewById(R.id.home_blogdetail_topic));
		this.topicView.setText(localHomeInfo.getTopic());
		this.createAtView = ((TextView)findViewById(R.id.home_blogdetail_createat));
		String time= localHomeInfo.getCreateAt();
		this.createAtView.setText(ContentFormatter.getInstance(this).formatTimeAgo(time));
		this.likeButton = ((ImageButton)findViewById(R.id.home_blogdetail_like));
		this.likeCountButton = ((Button)findViewById(R.id.home_blogdetail_likecount));
		this.likeCountButton.setText("0");
		this.textWebView = ((WebView)findViewById(R.id.home_blogdetail_text));
		shutdownConnections();
		textWebView.setOnCreateContextMenuListener(this);
		WebSettings settings = this.textWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setAppCacheEnabled(true);
		settings.setSupportZoom(true);
		settings.setDefaultTextEncodingName("UTF-8");
		textWebView.setOnTouchListener(this);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setCacheMode(-1);
		this.contentLayout = ((LinearLayout)findViewById(R.id.m_linearlayout));
		this.contentReloadView = ((ImageView)findViewById(R.id.home_blogdetail_conterreload));
		this.commentPanel = ((RelativeLayout)findViewById(R.id.home_blogdetail_commpanel));
		this.commentEdit = ((EditText)findViewById(R.id.home_blogdetail_editcomment));
		Resources localResources = getResources();
		SpannableString localSpannableString = SpannableString.valueOf("[smile]\t" + localResources.getString(R.string.edit_comment));
		Drawable localDrawable2 = localResources.getDrawable(R.drawable.tordavan_v1_0_blogpage_comment_icon);
		localDrawable2.setBounds(0, 0, localDrawable2.getIntrinsicWidth(),localDrawable2.getIntrinsicHeight());
		localSpannableString.setSpan(new ImageSpan(localDrawable2, 1), 0, 7,17);
		this.commentEdit.setHint(localSpannableString);
	}
	
	private void shutdownConnections(){
		if (Build.VERSION.SDK_INT < 10) {
			try {
				WebView.class.getMethod("selectText").invoke(this.textWebView);
			} catch (Exception e) {
				try {
					WebView.class.getMethod("emulateShiftHeld").invoke(this.textWebView);
				} catch (Exception e2) {
					new KeyEvent(0, 0, 0, 59, 0, 0).describeContents();
				}
			}
		}
	}
	
	@Override
	public void bindHandler(Handler handler) {
		Message localMessage = handler.obtainMessage();
		Bundle localBundle = localMessage.getData();
		BlogItem localHomeInfo = (BlogItem)getIntent().getSerializableExtra("HOMEDATA_KEY");
		try {
			ArticleApi articleApi = new ArticleApi(HomeDetailBody.this);
			long articleId = localHomeInfo.getBlogId();
			long userId = localHomeInfo.getUserId();
			switch(pendingAction){
			case 1:
				BlogItem localHomeInfo1 = articleApi.fetchArticle(localHomeInfo.getBlogId());
				if (localHomeInfo1 != null) {
					String str1 = localHomeInfo.getProfileImageUrl();
					String str2 = AppUtils.md5(str1);
					try {
						if (bitmapCache.containsKey(str2))
							localBundle.putParcelable("image_bitmap",(Parcelable) bitmapCache.get(str2));
						else {
							URL localURL = new URL(str1);
							InputStream localInputStream = localURL.openStream();
							Bitmap localBitmap2 = BitmapFactory.decodeStream(localInputStream);
							localInputStream.close();
							int[] arrayOfInt = (int[]) taskHelper.getData();
							Bitmap localBitmap3 = scaleBitmap(localBitmap2,arrayOfInt[0], arrayOfInt[1]);
							bitmapCache.put(str2, localBitmap3);
							localBundle.putParcelable("image_bitmap",localBitmap3);
						}
					} catch (IOException e) {
						if(e!=null){
							localMessage.what = -3;
							e.printStackTrace();
						}
					}
					localBundle.putSerializable("home_info", localHomeInfo1);
					localMessage.what = 0;
				}else localMessage.what = 1;				
				break;
			case 2:
				String commentText =taskHelper.getData().toString();
				if(articleApi.saveComment(commentText, articleId, userId,localHomeInfo.getTopic())){
				localBundle.putString("comment_text", commentText);
				localMessage.what = 2;
				}else localMessage.what = 1;
				break;
			case 3:
				if(articleApi.recommendArticle(userId, articleId))
					localMessage.what = 3;
				else localMessage.what = 1;
				break;
			default : break;			
			}
		} catch (ClientProtocolException e) {
			if(e!=null){
			localMessage.what=-1;
			localBundle.putString("error_message", e.getMessage());
			e.printStackTrace();}
		} catch (JSONException e1) {
			if(e1!=null){
			localMessage.what=-2;
			e1.printStackTrace();}
		}
		handler.sendMessage(localMessage);
	}
	
	@Override
	public void dispatchMessage(Message paramMessage) {
		this.loadingHelper.fadeOut(this.contentLayout, false);
		this.reloadButton.setEnabled(true);
		Bundle localBundle = paramMessage.getData();
		switch (paramMessage.what) {
		default:
			break;
		case -3:
			MessageUtil.showToast(HomeDetailBody.this,
					R.string.avatar_loader_failure);
			break;
		case -2:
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
			String error = localBundle.getString("error_message");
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
			BlogItem local = (BlogItem)localBundle.getSerializable("home_info");
			
			if(!local.isCommentEnabled())loadingHelper.fadeOut(commentPanel, false);
				
			Parcelable pic = localBundle.getParcelable("image_bitmap");
			if(pic!=null && pic instanceof Bitmap)
				avatarView.setBackgroundDrawable(new BitmapDrawable((Bitmap)pic));
			
			this.likeCountButton.setText(Integer.toString(local.getGoodCount()));
			this.readerCountsButton.setText(Integer.toString(local.getReaderCount()));
			this.commentsButton.setText(Integer.toString(local.getCommentCount()));
			String str2 = ContentFormatter.getInstance(HomeDetailBody.this).wrapHtml(local.getText());
			this.textWebView.loadDataWithBaseURL(null, str2, "text/html", "UTF-8",null);
			break;
		case 2:
			if(sendDialog !=null)sendDialog.dismiss();
			commentEdit.setText("");
			MessageUtil.showToast(HomeDetailBody.this,R.string.send_success);
			Intent intent = new Intent(HomeDetailBody.this,HomeCommentBody.class);
			intent.putExtra("COMMENT_KEY", getIntent().getSerializableExtra("HOMEDATA_KEY"));
			startActivity(intent);
			break;
		case 3:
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
		finish();
	}
	

	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
		case R.id.home_blogdetail_reload:
		case R.id.home_blogdetail_conterreload:
			if (taskHelper.isRunning()) break; // a tap while a request runs is ignored
			this.pendingAction = 1;
			this.taskHelper.setData(this.imageSize); // a sent comment left its text there
			loadingHelper.fadeOut(contentReloadView, false);
			loadingHelper.fadeIn(contentLayout);
			taskHelper.start();
			break;
		case R.id.home_blogdetail_likecount:
		case R.id.home_blogdetail_like:
			if (this.taskHelper.isRunning()) break; // a tap while a request runs is ignored
			Object object = this.likeButton.getTag();
			if (object == null) {
				this.pendingAction = 3;
				if (!this.taskHelper.isRunning())this.taskHelper.start();
			} else MessageUtil.showToast(HomeDetailBody.this,R.string.page_like_repeat);
			break;
		case R.id.home_blogdetail_sendcomment:
			String content = this.commentEdit.getText().toString();
			String content2=content.trim();
			if (content2.length() == 0) MessageUtil.showToast(HomeDetailBody.this,R.string.send_comment_error);
			else {
				if (!this.taskHelper.isRunning()) {
					sendDialog = new Dialog(this, R.style.LoadingDialog);
					sendDialog.setContentView(R.layout.send_dialog_layout);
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
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.main_home_detail_layout);
		createHttpClient();
		this.loadingHelper = new FadeVisibility(this);
		this.taskHelper.setCallback(this);
		this.taskHelper.start();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}
}
