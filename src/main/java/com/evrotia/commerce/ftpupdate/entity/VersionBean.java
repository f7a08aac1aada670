/*
 * Holds one parsed version record. parseJsonStr turns a JSON string into a bean whose fields
 * mirror the known keys, and the bean also keeps the raw string for isEmptyJson and equals.
 * hashCode combines only the version name and number, and getDownloadFilePath and getPKGUID build
 * identifiers from those two values. A static download directory, chosen lazily under external
 * storage or the files directory, is shared by all beans.
 */
package com.evrotia.commerce.ftpupdate.entity;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.jb.ga0.commerce.util.LogUtils;
import com.evrotia.commerce.dyload.util.DyloadUtil;
import com.evrotia.commerce.utils.SDCardUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * json的Bean
 */
public class VersionBean {
	private String mVersionName;

	private int mVersionNumber;

	private String mUrl;

	private int mSuggest;

	private String mLang;

	private String mDetail;

	private String mUpdateLog;

	private String mMd5;

	/**
	 * Boxed, but parseJsonStr always stores a value, -1 when the key is absent; only a bean built
	 * or set by hand can hold null here.
	 */
	private Integer mUrl_type;

	private String mPreviews;
	private String mJsonStr;
	public static final String TAG = "VERSIONBEAN";
	/**
	 * Chosen once per process by getFtpDownLoadDirRaw and reused by every later call.
	 */
	private static String sFtpDownLoadDir;

	public String getVersionName() {
		return mVersionName;
	}

	public int getVersionNumber() {
		return mVersionNumber;
	}

	public String getUrl() {
		return mUrl;
	}

	public int getSuggest() {
		return mSuggest;
	}

	public String getLang() {
		return mLang;
	}


	public String getDetail() {
		return mDetail;
	}


	public String getUpdate_log() {
		return mUpdateLog;
	}

	public String getMd5() {
        LogUtils.d("FtpUpdateApi", "VersionBean getMd5 : " + mMd5);
		return mMd5;
	}

	public Integer getUrl_type() {
		return mUrl_type;
	}

	public String getPreviews() {
		return mPreviews;
	}


	public String getJsonStr() {
		return mJsonStr;
	}


	/**
	 * Returns null for a null string or one that isn't a JSON object. Missing keys become "" for
	 * strings and -1 for numbers, so "{}" yields a non-null bean with empty strings, number -1 and
	 * suggest -1, which isEmptyJson then reports as empty.
	 */
	public static VersionBean parseJsonStr(String jsonStr) {
		VersionBean vb = new VersionBean();
		JSONObject obj = null;
		if (jsonStr != null) {
			try {
				obj = new JSONObject(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (obj != null) {
			// Keeps the exact input text, which updateLocalDataModel later writes to disk
			// unchanged.
			vb.setJsonStr(jsonStr);
			vb.setVersionName(obj.optString("version_name"));
			vb.setVersionNumber(obj.optInt("version_number", -1));
			vb.setUrl(obj.optString("url"));
			vb.setSuggest(obj.optInt("suggest", -1));
			vb.setLang(obj.optString("lang"));
			vb.setmDetail(obj.optString("detail"));
			vb.setUpdateLog(obj.optString("update_log"));
			vb.setMd5(obj.optString("md5"));
			vb.setUrl_type(obj.optInt("url_type", -1));
			vb.setPreviews(obj.optString("previews"));
		} else {
			vb = null;
		}
		return vb;
	}

	public void setVersionName(String mVersionName) {
		this.mVersionName = mVersionName;
	}

	public void setVersionNumber(int mVersionNumber) {
		this.mVersionNumber = mVersionNumber;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public void setSuggest(int mSuggest) {
		this.mSuggest = mSuggest;
	}

	public void setLang(String mLang) {
		this.mLang = mLang;
	}

	public void setmDetail(String mDetail) {
		this.mDetail = mDetail;
	}

	public void setUpdateLog(String mUpdateLog) {
		this.mUpdateLog = mUpdateLog;
	}

	public void setMd5(String mMd5) {
		this.mMd5 = mMd5;
	}

	public void setUrl_type(Integer mUrl_type) {
		this.mUrl_type = mUrl_type;
	}

	public void setPreviews(String mPreviews) {
		this.mPreviews = mPreviews;
	}

	public void setJsonStr(String json) {
		this.mJsonStr = json;
	}

	private List parsePreviews(VersionBean vb) {
		List list = new ArrayList();
		if (!TextUtils.isEmpty(vb.mPreviews)) {
			String[] strlist = vb.mPreviews.split("#");
			for (String str : strlist) {
				list.add(str);
			}
		}
		return list;
	}

	public boolean isHaveNewVersion() {
		return false;
	}

	/**
	 * Matches only the literal "{}"; "{ }" with a space counts as non-empty, though it parses to
	 * the same defaults.
	 */
	public boolean isEmptyJson() {
		return ( TextUtils.isEmpty(getJsonStr()) || mJsonStr.equals("{}") );
	}

	@Override
	public String toString() {
		return "VersionBean{" + "mVersionName='" + mVersionName + '\''
				+ ", mVersionNumber=" + mVersionNumber + ", mUrl='" + mUrl
				+ '\'' + ", mSuggest=" + mSuggest + ", mLang='" + mLang + '\''
				+ ", mDetRail='" + mDetail + '\'' + ", mUpdateLog='"
				+ mUpdateLog + '\'' + ", mMd5='" + mMd5 + '\'' + ", mUrl_type="
				+ mUrl_type + ", mPreviews='" + mPreviews + '\''
				+ ", mJsonStr='" + mJsonStr + '\'' + '}';
	}

	@Override
	public int hashCode() {
		int result = 0;
		// Uses name plus number when the name is non-null and the number is non-zero, otherwise
		// the same sum with a null name counted as 0. A parsed bean has at worst the name "" and the number -1, so it takes
		// the first branch: name "" with number 5 gives 5.
		if (mVersionName != null && mVersionNumber != 0) {
			result = mVersionName.hashCode() + mVersionNumber;
		} else {
			result = (mVersionName != null ? mVersionName.hashCode() : 0) + mVersionNumber;
		}
		return result;
	}

	/**
	 * Concatenates name and number without a separator, so name "1.2" with number 3 gives "1.23",
	 * the same as name "1." with number 23.
	 */
	public String getPKGUID() {
		return getVersionName() + getVersionNumber();
	}

	/**
	 * Creates the directory if absent; the result of mkdirs is ignored, and the path is returned
	 * either way.
	 */
	public static String getFtpDownLoadDir(Context context){
		String dir = getFtpDownLoadDirRaw(context);
		File file = new File(dir);
		if (!file.exists()) file.mkdirs();
		return dir;
	}

	private static String getFtpDownLoadDirRaw(Context context) {
		if (sFtpDownLoadDir == null) {
			// This branch runs only on the first call; if storage availability changes later, the
			// cached path is kept.
			if (SDCardUtils.isSDCardAvaiable()) {
				String file1 = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				LogUtils.d("FtpUpdateApi", "LocalDataModel getFtpDownLoadDirRaw getExternalStorageDirectory:" + file1);
				StringBuilder builder = new StringBuilder(file1);
				// The external path is the storage root plus this fixed folder and a last segment
				// made from the package name by DyloadUtil.simpleEncryption; the fallback is the
				// files directory itself, with no suffix.
				builder.append("/Android/framework/ftpdownload");
				builder.append("/").append(
						DyloadUtil.simpleEncryption(context.getPackageName()));

				sFtpDownLoadDir = builder.toString();
			} else {
				String file2 = context.getFilesDir().getAbsolutePath();
				LogUtils.d("FtpUpdateApi", "LocalDataModel getFtpDownLoadDirRaw getFilesDir: " + file2);
				sFtpDownLoadDir = file2;
			}
		}
		return sFtpDownLoadDir;
	}

	/**
	 * The file name comes from hashCode, so beans with the same name and number share one path,
	 * such as ".../5.apk". A bean with a null name uses 0 for the name part.
	 */
	public String getDownloadFilePath(Context context) {
		// Unlike getFtpDownLoadDir, this always uses the internal files directory.
		StringBuilder builder = new StringBuilder(context.getFilesDir().getAbsolutePath());
		String str = hashCode() + ".apk";
		builder.append(File.separatorChar).append(str);
		String path = builder.toString();
		LogUtils.i("FtpUpdateApi", path);
		return path;
	}

	public boolean getSuggestIsForced() {
		// Only a suggest value of exactly 1 is non-forced; the parse default of -1 for a missing
		// key counts as forced.
		return mSuggest != 1;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Uses getClass rather than instanceof, so a subclass instance never equals a VersionBean.
		if (o == null || getClass() != o.getClass())
			return false;

		VersionBean that = (VersionBean) o;

		if (mVersionNumber != that.mVersionNumber)
			return false;
		if (mSuggest != that.mSuggest)
			return false;
		if (mVersionName != null ? !mVersionName.equals(that.mVersionName)
				: that.mVersionName != null)
			return false;
		if (mUrl != null ? !mUrl.equals(that.mUrl) : that.mUrl != null)
			return false;
		if (mLang != null ? !mLang.equals(that.mLang) : that.mLang != null)
			return false;
		if (mDetail != null ? !mDetail.equals(that.mDetail)
				: that.mDetail != null)
			return false;
		if (mUpdateLog != null ? !mUpdateLog.equals(that.mUpdateLog)
				: that.mUpdateLog != null)
			return false;
		if (mMd5 != null ? !mMd5.equals(that.mMd5) : that.mMd5 != null)
			return false;
		if (mUrl_type != null ? !mUrl_type.equals(that.mUrl_type)
				: that.mUrl_type != null)
			return false;
		if (mPreviews != null ? !mPreviews.equals(that.mPreviews)
				: that.mPreviews != null)
			return false;
		// Compares every field including the raw JSON, so two beans with the same name and number
		// but different text are unequal while still sharing a hashCode and a download path.
		return mJsonStr != null ? mJsonStr.equals(that.mJsonStr)
				: that.mJsonStr == null;

	}

}
