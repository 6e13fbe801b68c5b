/*
 * Settings screen for a logged-in driver. On creation it builds the views, wires the click
 * handlers, shows the app version and posts a request for the driver's profile, which fillData
 * writes into the text views. Clicks open several flows: the avatar picker (camera or gallery,
 * then a square crop written to photoUri), the password and phone dialogs, the home-address dialog
 * and logout. The password and phone dialogs report back through resetMessageListener, which
 * validates the input and posts an update. Every request goes through the one HttpUtils instance
 * and carries the session cookie and driverId.
 */
package cn.garredex.driver.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garredex.driver.R;
import cn.garredex.driver.bean.DriverInfo;
import cn.garredex.driver.bean.QueryResult;
import cn.garredex.driver.dialog.AddDriverHomeAddressDialog;
import cn.garredex.driver.dialog.WhiteSnowLoadingDialog;
import cn.garredex.driver.listeners.AddAddressListener;
import cn.garredex.driver.listeners.ResetDialogListener;
import cn.garredex.driver.service.UploadLocationService;
import cn.garredex.driver.utils.ApplicationUtils;
import cn.garredex.driver.utils.CodeUtils;
import cn.garredex.driver.utils.FileUtils;
import cn.garredex.driver.utils.StringUtils;
import cn.garredex.driver.views.CircleImageView;
import cn.garredex.driver.views.ResetDialog;

import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;

import org.androidpn.client.NotificationService;

public class SettingActivity extends BaseActivity implements View.OnClickListener, ResetDialogListener, AddAddressListener
{
	private TextView otherDrivers;
	private TextView myAddress;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int FLAG_PHOTO_REQUEST_TAKEPHOTO = 1;// 拍照
	public static final int FLAG_PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	public static final int FLAG_PHOTO_REQUEST_CUT = 3;// 结果
	/**
	 * Together with SAVE_DIRECTORY this names the file behind photoUri, which both the camera and
	 * the crop step write to.
	 */
	private static final String SAVE_PIC_NAME = "header.jpeg";
	private static final String SAVE_DIRECTORY = "/ymzc_driver";
	private CircleImageView userInfoHeaderImage;
	private TextView userInfoBack;
	private TextView userInfoName;
	private TextView userInfoSex;
	private TextView userInfoCarNumber;
	private TextView userInfoCarType;
	private TextView userInfoModifyPassword;
	private TextView userInfoCancelAccount;
	private TextView resetTelephone;
	/**
	 * Filled by fillData from the profile response and handed to the phone dialog; it stays null
	 * until that request succeeds.
	 */
	private String phoneNumber;
	private HttpUtils utils;
	/**
	 * Shared loading dialog, shown and dismissed around the profile and phone-update requests.
	 * Methods that take a parameter named dialog shadow this field.
	 */
	private WhiteSnowLoadingDialog dialog;
	private TextView catch_size;
	private TextView change_text_size;
	/**
	 * Stays null if initPhotoUri could not create the file.
	 */
	private Uri photoUri;
	private String[] areas = new String[] { "小号字体", "中号字体", "大号字体" };
	private String employeeId;
	private TextView person_home_location;
    private TextView empty_cache;
	private TextView version_text;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		utils = new HttpUtils();
		// initViews must run first, because initEvent and initData use the views it finds, and
		// getDriverInfo shows the loading dialog it creates.
		initViews();
		initEvent();
		initData();
		initPhotoUri();
	}

	private void initPhotoUri()
	{
		try
		{
			// On IOException only a toast is shown and photoUri keeps its previous value.
			photoUri = FileUtils.getUriByFileDirAndFileName(SAVE_DIRECTORY, SAVE_PIC_NAME);
		}
		catch (IOException e)
		{
			showToast("创建文件失败");
		}
	}

	private void initData()
	{
		version_text.setText(ApplicationUtils.getVersionName(this));
		getDriverInfo();
	}

	private void getDriverInfo()
	{
		RequestParams params = new RequestParams();
		// Every request in this class sends the stored cookie header and driverId so the server
		// can identify the session and the driver.
		params.addHeader("cookie", getCookieInfo(this));
		params.addBodyParameter("driverId", getDriverId(this));
		utils.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10:8080/call-car-core-interface/driver/d_getDriverInfo.json",
				params, new RequestCallBack<String>()
				{
					@Override
					public void onStart()
					{
						super.onStart();
						// The loading dialog is shown before the request goes out; both the
						// failure and the success callback dismiss it.
						dialog.show();
					}

					@Override
					public void onFailure(HttpException exception, String message)
					{
						// A failed request only closes the dialog; the text views keep their
						// layout defaults.
						dialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> info)
					{
						dialog.dismiss();
						parseDriverInfoResult(info.result);
					}
				});

	}

	protected void parseDriverInfoResult(String json)
	{
		Gson gson = new Gson();

		// The anonymous TypeToken subclass keeps the generic argument, so Gson builds the result
		// payload as a DriverInfo rather than a generic map.
		QueryResult<DriverInfo> result = gson.fromJson(json, new TypeToken<QueryResult<DriverInfo>>()
		{
		}.getType());
		// Gson gives null for an empty body; that case and a server-side failure both end in the
		// same toast.
		if (result != null && result.isSuccess())
		{
			fillData(result.getResult());
		}
		else
		{
			showToast("获取司机信息失败");
		}

	}

	private void initEvent()
	{
		userInfoBack.setOnClickListener(this);
		userInfoHeaderImage.setOnClickListener(this);
		userInfoModifyPassword.setOnClickListener(this);
		userInfoCancelAccount.setOnClickListener(this);
		empty_cache.setOnClickListener(this);
		resetTelephone.setOnClickListener(this);
		myAddress.setOnClickListener(this);
		otherDrivers.setOnClickListener(this);
		change_text_size.setOnClickListener(this);
	}

	private void initViews()
	{
		dialog = new WhiteSnowLoadingDialog(this);
		otherDrivers = (TextView) findViewById(R.id.otherDrivers);
		myAddress = (TextView) findViewById(R.id.myAddress);
		resetTelephone = (TextView) findViewById(R.id.resetTelephone);
		version_text = (TextView) findViewById(R.id.version);
		empty_cache = (TextView) findViewById(R.id.empty_cache);
		userInfoBack = (TextView) findViewById(R.id.userInfoBack);
		setTextViewTypeface(userInfoBack);
		userInfoName = (TextView) findViewById(R.id.userInfoName);
		userInfoSex = (TextView) findViewById(R.id.userInfoSex);
		userInfoHeaderImage = (CircleImageView) findViewById(R.id.userInfoHeaderImage);
		userInfoCarNumber = (TextView) findViewById(R.id.userInfoCarNumber);
		userInfoCarType = (TextView) findViewById(R.id.userInfoCarType);
		userInfoModifyPassword = (TextView) findViewById(R.id.userInfoModifyPassword);
		userInfoCancelAccount = (TextView) findViewById(R.id.userInfoCancelAccount);
		catch_size = (TextView) findViewById(R.id.catch_size);
		change_text_size = (TextView) findViewById(R.id.change_text_size);
		person_home_location = (TextView) findViewById(R.id.person_home_location);
		// This view gets its click listener here rather than in initEvent.
		person_home_location.setOnClickListener(this);
	}

	// 填充数据
	private void fillData(DriverInfo info)
	{
		// An empty address shows a placeholder instead of a blank line.
		if(StringUtils.isEmpty(info.getDriverHomeAddress()))
		{
		   person_home_location.setText("暂无家庭住址信息");
		}else
		{
		   person_home_location.setText(info.getDriverHomeAddress());
		}
		phoneNumber = info.getDriverPhone();
		userInfoName.setText(info.getDriverName());
		// Sex code 0 shows the female label; any other value shows the male label.
		userInfoSex.setText(info.getDriverSex() == 0 ? "女" : "男");
		userInfoCarNumber.setText(info.getCarNumber());
		userInfoCarType.setText(info.getCarTypeName() + "-" + info.getCarBrand());
	}

	@Override
	@TargetApi(16)
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.userInfoBack:
			finish();
			break;
		case R.id.userInfoHeaderImage:
			showChoosePhotoDialog();
			break;
		case R.id.empty_cache:
			// Removes the files under the app's internal cache directory; the toast is shown
			// without checking the outcome.
			FileUtils.deleteFiles(getCacheDir());
			showToast("缓存已清除");
			break;
		case R.id.userInfoModifyPassword:
			ResetDialog reset_password_dialog = new ResetDialog(this, R.style.reset_dialog_style);
			// Flag 0 puts the dialog in password mode and 1 in phone mode; resetMessageListener
			// switches on the same values.
			reset_password_dialog.setFlag(0);
			reset_password_dialog.setListener(this);
			reset_password_dialog.show();
			break;
		case R.id.resetTelephone:
			ResetDialog reset_telephone_dialog = new ResetDialog(this, R.style.reset_dialog_style);
			reset_telephone_dialog.setFlag(1);
			// The phone dialog is given the number loaded by fillData.
			reset_telephone_dialog.setPhoneNumber(phoneNumber);
			reset_telephone_dialog.setListener(this);
			reset_telephone_dialog.show();
			break;
		case R.id.userInfoCancelAccount:
			cacelAccountFromServer();
			break;
		case R.id.otherDrivers:
			startActivity(new Intent(this, PositionActivity.class));
			break;
		case R.id.change_text_size:
			ShowChoiceTextSizeDialog();
			break;
		case R.id.person_home_location:
			AddDriverHomeAddressDialog addressDialog = new AddDriverHomeAddressDialog(this);
			addressDialog.show();
			// The listener is bound after show(); its confirm and cancel buttons call back
			// onSureAddAddress and onCancelAddAddress.
			addressDialog.bindListener(this);
			addressDialog.setTitleAndHit("家庭住址", "请输入您的家庭住址...");
			break;

		default:
			break;
		}
	}

	// 选择拍照或从相册中选择头像
	private void showChoosePhotoDialog()
	{
		final ActionSheetDialog photoDialog = new ActionSheetDialog(this, new String[] { "拍照", "从相册中选择" }, null);
		photoDialog.title("修改头像").show();
		photoDialog.setOnOperItemClickL(new OnOperItemClickL()
		{
			@Override
			public void onOperItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				photoDialog.dismiss();
				// Item 0 is the camera; any other position opens the gallery picker.
				if (position == 0)
				{
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// With EXTRA_OUTPUT set, the camera writes the full image into photoUri, so
					// onActivityResult reads that file and not the returned data.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					startActivityForResult(intent, FLAG_PHOTO_REQUEST_TAKEPHOTO);
				}
				else
				{
					startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
							FLAG_PHOTO_REQUEST_GALLERY);
				}
			}
		});
	}

	// 裁剪图片,结果保存到头像文件
	private void startPhotoZoom(Uri uri)
	{
		// Crop intent with a 1:1 aspect ratio. Its output also goes to photoUri, so a camera photo
		// is overwritten by its cropped version.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, FLAG_PHOTO_REQUEST_CUT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed camera, gallery or crop step ends the flow here.
		if (resultCode != RESULT_OK)
		{
			return;
		}
		switch (requestCode)
		{
		case FLAG_PHOTO_REQUEST_TAKEPHOTO:
			startPhotoZoom(photoUri);
			break;
		case FLAG_PHOTO_REQUEST_GALLERY:
			// A gallery pick returns its image URI in the result intent, and that URI is fed to
			// the crop.
			startPhotoZoom(data.getData());
			break;
		case FLAG_PHOTO_REQUEST_CUT:
			// The crop rewrote the file behind the same URI. Clearing the image first means the
			// next call is not a repeat of the URI already set, so the new file is read again.
			userInfoHeaderImage.setImageURI(null);
			userInfoHeaderImage.setImageURI(photoUri);
			break;
		}
	}

	private void ShowChoiceTextSizeDialog()
	{
		// Opens a separate activity for the text size; no result is expected back.
		Intent i = new Intent(this,TextsizeChangeActivity.class);
		startActivity(i);
	}

	private void cacelAccountFromServer()
	{
		RequestParams params = new RequestParams();
		params.addHeader("cookie", getCookieInfo(this));
		params.addBodyParameter("driverId", getDriverId(this));
		// Logout request. Unlike the profile request, it shows no loading dialog.
		utils.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10:8080/call-car-core-interface/driver/d_driverLoginOut.json",
				params, new RequestCallBack<String>()
				{
					@Override
					public void onFailure(HttpException exception, String message)
					{
						showToast("服务器连接异常");
					}

					@Override
					public void onSuccess(ResponseInfo<String> info)
					{
						parseCancellationAccount(info);
					}
				});
	}

	private void cancellationAccount()
	{
		// The location-upload and push services are stopped before the stored driver id is
		// removed. The activity then finishes so that Back from the login screen does not return
		// here.
		stopService(new Intent(this, UploadLocationService.class));
		stopService(new Intent(this, NotificationService.class));
		removeDriverId(this);
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void resetMessageListener(ResetDialog dialog)
	{
		// The dialog is dismissed after either branch, even when validation fails, so the user
		// must reopen it to try again.
		switch (dialog.getFlag())
		{
		case 0:
			resetPassword(dialog);
			break;
		case 1:
			resetPhoneNumber(dialog);
			break;
		}
		dialog.dismiss();
	}

	@Override
	public void cancelDialogListener(ResetDialog dialog)
	{
		dialog.dismiss();
	}

	private void resetPassword(ResetDialog dialog)
	{
		String oldPassword = dialog.getOldMessage();
		String newPassword = dialog.getNewMessage();
		String confirmNewPassword = dialog.getConfirmNewMessage();
		// Emptiness is checked first; the match between the new and confirm values is checked only
		// when all three are filled.
		if (StringUtils.isEmpty(oldPassword) || StringUtils.isEmpty(newPassword)
				|| StringUtils.isEmpty(confirmNewPassword))
		{
			Toast.makeText(this, "数据不能为空!", Toast.LENGTH_SHORT).show();
		}
		else if (!newPassword.equals(confirmNewPassword))
		{
			if (!StringUtils.isEmpty(newPassword) && !StringUtils.isEmpty(confirmNewPassword))
			{
				Toast.makeText(this, "两次密码输入不一致!", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			RequestParams params = new RequestParams();
			params.addHeader("cookie", getCookieInfo(this));
			params.addBodyParameter("driverId", getDriverId(this));
			// The confirm value is checked only on the device and is not sent.
			params.addBodyParameter("oldPassword", oldPassword);
			params.addBodyParameter("newPassword", newPassword);
			resetPasswordFromServer(params);
		}

	}

	private void resetPasswordFromServer(RequestParams params)
	{
		// No loading dialog here; onStart only calls super.
		utils.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10:8080/call-car-core-interface/driver/d_updatePassword.json",
				params, new RequestCallBack<String>()
				{
					@Override
					public void onStart()
					{
						super.onStart();
					}

					@Override
					public void onFailure(HttpException exception, String message)
					{
						showToast("服务器连接异常");
					}

					@Override
					public void onSuccess(ResponseInfo<String> info)
					{
						parseResetPasswordInfo(info);
					}
				});
	}

	private void resetPhoneNumber(ResetDialog dialog)
	{
		String oldPhoneNumber = dialog.getOldMessage();
		String newPhoneNumber = dialog.getNewMessage();
		String confirmPhoneNumber = dialog.getConfirmNewMessage();
		// Here the match is tested before emptiness. For example, new "" and confirm "" are equal
		// and pass this test, then reach the empty check and show its toast.
		if (!newPhoneNumber.equals(confirmPhoneNumber))
		{
			Toast.makeText(this, "手机号输入有误!", Toast.LENGTH_SHORT).show();
		}
		else if (StringUtils.isEmpty(oldPhoneNumber) || StringUtils.isEmpty(newPhoneNumber)
				|| StringUtils.isEmpty(confirmPhoneNumber))
		{
			Toast.makeText(this, "数据不能为空", Toast.LENGTH_SHORT).show();
		}
		else
		{
			RequestParams params = new RequestParams();
			params.addHeader("cookie", getCookieInfo(this));
			params.addBodyParameter("driverId", getDriverId(this));
			// That placeholder in the old-number field means there is no number on record, so it
			// is sent as an empty string.
			if(oldPhoneNumber.equals("暂无信息"))
			{
				oldPhoneNumber = "";
			}
			params.addBodyParameter("oldPhone", oldPhoneNumber);
			params.addBodyParameter("newPhone", newPhoneNumber);
			resetPhoneNumberFromServer(params);
		}
	}

	private void resetPhoneNumberFromServer(RequestParams params)
	{
		utils.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10:8080/call-car-core-interface/driver/d_updatePhone.json",
				params, new RequestCallBack<String>()
				{
					@Override
					public void onStart()
					{
						super.onStart();
						// Inside this callback, dialog refers to the activity's loading-dialog
						// field, because this method's parameter is named params.
						dialog.show();
					}

					@Override
					public void onFailure(HttpException exception, String message)
					{
						dialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> info)
					{
						dialog.dismiss();
						parseResetPhoneNumberInfo(info);
					}
				});
	}

	private void parseCancellationAccount(ResponseInfo<String> json)
	{
		Gson gson = new Gson();
		// Only the success flag and the exception code and message are read, so the payload type
		// is left as a wildcard.
		QueryResult<?> result = gson.fromJson(json.result, new TypeToken<QueryResult<?>>()
		{
		}.getType());
		if (result.isSuccess())
		{
			cancellationAccount();
		}
		else
		{
			// For this exception code the login screen opens directly. Unlike cancellationAccount,
			// no service is stopped, the driver id is not cleared and this activity is not
			// finished.
			if("err01021".equals(result.getExceptionCode()))
			{
				Intent intent = new Intent(this, LoginActivity.class);
				this.startActivity(intent);
			}
			else
			{
				// Any other failure code shows the mapped server message and then a fixed alert
				// saying the driver is still on shift or has unfinished orders.
				Toast.makeText(this, CodeUtils.getMessageWithCode(this, result.getExceptionMessage()), Toast.LENGTH_SHORT).show();
				cancelLoginFailure();
			}
		}
	}

	private void cancelLoginFailure()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您还没有下班或还有未完成的订单，不能注销!");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void parseResetPasswordInfo(ResponseInfo<String> json)
	{
		Gson gson = new Gson();
		QueryResult<DriverInfo> result = gson.fromJson(json.result, new TypeToken<QueryResult<DriverInfo>>()
		{
		}.getType());
		// A null result from an empty body is reported as a plain failure before isSuccess is
		// read.
		if (result == null)
		{
			Toast.makeText(this, "密码修改失败", Toast.LENGTH_SHORT).show();
		}
		else if (result.isSuccess())
		{
			Toast.makeText(this, "密码修改成功", Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(this, CodeUtils.getMessageWithCode(this, result.getExceptionMessage()), Toast.LENGTH_SHORT)
					.show();
		}

	}

	private void parseResetPhoneNumberInfo(ResponseInfo<String> json)
	{
		Gson gson = new Gson();
		// The declared payload type is never used; only the success flag and the exception message
		// are read.
		QueryResult<DriverInfo> result = gson.fromJson(json.result, new TypeToken<QueryResult<?>>()
		{
		}.getType());
		if (result == null)
		{
			Toast.makeText(this, "修改手机号码失败!", Toast.LENGTH_SHORT).show();
		}
		else if (result.isSuccess())
		{
			Toast.makeText(this, "手机号修改成功!", Toast.LENGTH_SHORT).show();

		}
		else
		{
			Toast.makeText(this, CodeUtils.getMessageWithCode(this, result.getExceptionMessage()), Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onCancelAddAddress(AddDriverHomeAddressDialog dialog)
	{
		dialog.dismiss();
	}

	@Override
	public void onSureAddAddress(AddDriverHomeAddressDialog dialog)
	{
		// The dialog is dismissed before its text is read, so getAddressMessage must still return
		// the entered text after dismissal.
		dialog.dismiss();
		String driverHomeAddress = dialog.getAddressMessage();
		// The entered text is only shown here; this method sends no request. An empty entry leaves
		// the row blank rather than showing fillData's placeholder.
		person_home_location.setText(driverHomeAddress);
		 if(!StringUtils.isEmpty(driverHomeAddress))
		 {
		 	// A non-empty address disables the row so the dialog cannot be opened again; an empty
		 	// one leaves it clickable.
		 	person_home_location.setEnabled(false);
		 }
	}
}
