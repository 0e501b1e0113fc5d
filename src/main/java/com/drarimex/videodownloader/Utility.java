/*
 * Static helpers for the app: password-based encryption to Base64 text, zlib compression, scraping
 * mount and log output from child processes, file-name cleaning, month timestamp bounds, drawable
 * tinting, and the about, FAQ and feedback dialogs. The only state is the constant fields. Both
 * file-name helpers go through removeIllegalChars, and isValid is the negation of isEmpty, which
 * many methods use as their null-or-blank check.
 */
package com.drarimex.videodownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.util.Base64;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class Utility {

	/**
	 * Pairs an object with a sort key. Equality and hash code use only obj, which must not be
	 * null, while compareTo uses only sortValue and in reverse, so sorting puts "b" before "a".
	 * Two couples can be equal yet compare non-zero, or compare zero yet be unequal.
	 */
	public static class Couple implements Comparable<Couple> {
		public Object obj;
		public String sortValue;

		public Couple(Object objValue, String sortValueParam) {
			obj = objValue;
			sortValue = sortValueParam;
		}

		public boolean equals(Object aThat) {
			return (aThat instanceof Couple) && obj.equals(((Couple) aThat).obj);
		}

		public int hashCode() {
			return obj.hashCode();
		}

		@Override
		public int compareTo(Couple another) {
			return another.sortValue.compareTo(sortValue);
		}
	}

	private static final String reservedCharsFilePath = "";
	private static final String reservedCharsFileName = "";
	/**
	 * Feeds both the password-based key in encrypt and decrypt and the per-character XOR in
	 * encryptData and decryptData, so changing it makes earlier output unreadable.
	 */
	private static final char[] password = "".toCharArray();
	/**
	 * Salt for the PBE parameters; with the iteration count of 20 it must be the same in encrypt
	 * and decrypt.
	 */
	private static final byte[] SALT = new byte[]{
	};
	private static final Pattern invalidMails = Pattern.compile("");
	/**
	 * Each match is replaced by one space in removeIllegalChars.
	 */
	private static final Pattern spacesPattern = Pattern.compile("");

	// ENCRYPT / DECRYPT

	public static String encrypt(String input) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Derives a key from the fixed password, then encrypts the UTF-8 bytes with the fixed salt
		// and 20 iterations. Every algorithm or padding failure reaches the caller as a checked
		// exception.
		SecretKeyFactory factory = SecretKeyFactory.getInstance("");
		PBEKeySpec spec = new PBEKeySpec(password);
		SecretKey key = factory.generateSecret(spec);
		Cipher pbeCipher = Cipher.getInstance("");
		pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(SALT, 20));

		// Base64.DEFAULT wraps long output with line breaks; decrypt decodes with the same flag,
		// so the text round-trips.
		return Base64.encodeToString(pbeCipher.doFinal(input.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
	}

	public static String decrypt(String input) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Repeats encrypt's key setup step for step; any difference in password, salt, count or
		// algorithm makes doFinal throw BadPaddingException or yield other bytes.
		SecretKeyFactory factory = SecretKeyFactory.getInstance("");
		PBEKeySpec spec = new PBEKeySpec(password);
		SecretKey key = factory.generateSecret(spec);
		Cipher pbeCipher = Cipher.getInstance("");
		pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(SALT, 20));
		return new String(pbeCipher.doFinal(Base64.decode(input, Base64.DEFAULT)), StandardCharsets.UTF_8);
	}

	// XOR each character with the key character at the same position
	@Deprecated
	public static String decryptData(String input) {
		// XOR is its own inverse, so this method and encryptData compute the same result and each
		// undoes the other. The input may be no longer than password, or the index runs past its
		// end.
		char[] inArray = input.toCharArray();
		char[] outArray = new char[input.length()];
		for (int i = 0; i < inArray.length; i++) {
			outArray[i] = (char) (password[i] ^ inArray[i]);
		}
		return String.valueOf(outArray);
	}

	@Deprecated
	public static String encryptData(String input) {
		char[] inArray = input.toCharArray();
		char[] outArray = new char[input.length()];
		for (int i = 0; i < inArray.length; i++) {
			outArray[i] = (char) (password[i] ^ inArray[i]);
		}
		return String.valueOf(outArray);
	}

	public static String zlib( String text ) {
		byte[] input = text.getBytes( StandardCharsets.UTF_8 );
		// zlib's bound for a whole stream, so that one deflate call writes all of it even for
		// short or incompressible text.
		byte[] output = new byte[input.length + (input.length >> 12) + (input.length >> 14) + 13];

		// Level 8 is one below Deflater.BEST_COMPRESSION. finish comes before deflate so one call
		// writes the whole stream with its trailer; a 100-byte text gets a buffer of 100 + 0 + 0 +
		// 13 = 113 bytes. end frees zlib's native memory.
		Deflater compresser = new Deflater(8);
		compresser.setInput( input );
		compresser.finish();
		int length = compresser.deflate( output );
		compresser.end();

		// Only the first length bytes are encoded, not the unused tail of the buffer.
		return Base64.encodeToString( output, 0, length, Base64.DEFAULT );
	}


	// Collects the mount points listed by the "mount" command
	public static List<String> getExternalMounts() {
		// Runs the mount command with errors merged into its output. Any failure is printed and
		// the method goes on with whatever text was read, so it can return an empty list.
		final List<String> out = new ArrayList<>(16);
		final StringBuilder s = new StringBuilder(128);
		Process process;
		try {
			process = new ProcessBuilder().command("mount")
					.redirectErrorStream(true).start();
			process.waitFor();
			InputStream is = process.getInputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = is.read(buffer)) != -1) {
				s.append(new String(buffer, 0, read));
			}
			is.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}


		final String[] lines = s.toString().split("\n");
		for (final String line : lines) {
			// Lines mentioning asec in any case are skipped; a kept line must also match the
			// pattern before it is split on single spaces.
			if (!line.toLowerCase(Locale.US).contains("asec")) {
				if (line.matches("")) {
					final String[] parts = line.split(" ");
					for (final String path : parts) {
						// Keeps tokens starting with a slash unless they mention vold.
						if (path.startsWith("/")
								&& !path.toLowerCase(Locale.US).contains("vold")) {

							out.add(path);
						}
					}
				}
			}
		}
		// The set drops duplicate paths but also loses their order.
		Set<String> set = new HashSet<>();
		for (String item : out){
			set.add(item);
		}
		return new ArrayList<String>(set);
	}

	// Returns the last log lines of this process
	public static String getLog() {
		// Keeps the child process's output lines that contain this process's ID as text. An
		// IOException is printed and gives an empty string.
		try {
			final String myPID = Integer.toString(android.os.Process.myPid());
			final String[] cmd = new String[]{"", "", "", ""};
			final Process childProcess = Runtime.getRuntime().exec(cmd);

			try (final BufferedReader reader = new BufferedReader(new InputStreamReader(
					childProcess.getInputStream()))) {
				final List<String> logStrings = new ArrayList<>();
				final StringBuilder logBuilder = new StringBuilder();

				String line;
				while ((line = reader.readLine()) != null) {
					if (line.contains(myPID)) {
						logStrings.add(line);
						// Past 1500 lines each new one pushes out the oldest, so the result is the
						// last 1500 matches in their original order.
						if (logStrings.size() > 1500) {
							logStrings.remove(0);
						}
					}
				}

				for (final String s : logStrings) {
					logBuilder.append(s).append('\n');
				}

				return logBuilder.toString();
			}

		} catch (final IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static int getPxFromDp(Context context, float dp) {
		// applyDimension scales by display density and the cast truncates: 15 dp at density 1.5 is
		// 22.5, returned as 22.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static String getSafeFileName(String input) {
		// A non-blank result is cut to at most 100 characters and trimmed again, since the cut can
		// end on a space. Null or blank input comes back unchanged.
		final String res = removeIllegalChars(input, reservedCharsFileName);
		if (isValid(res)) {
			return res.substring(0, Math.min(res.length(), 100)).trim();
		} else {
			return res;
		}
	}

	public static String getSafeFilePath(String input) {
		// Unlike getSafeFileName, no length limit is applied.
		return removeIllegalChars(input, reservedCharsFilePath);
	}

	public static String[] getStringArray(Context context, int... id) {
		String[] arr = new String[id.length];
		for (int i = 0; i < id.length; i++) {
			arr[i] = context.getString(id[i]);
		}
		return arr;
	}

	public static String getTimestampForMonth(int year, int month, boolean start) {
		// Returns Unix seconds in GMT; month is a Calendar month counted from 0. The start is day
		// 1 at 00:07:00; the end is one second before that time in the next month, so consecutive
		// months meet without overlap. For month 11, month + 1 is 12, which the lenient calendar
		// rolls into month 0 of the next year.
		Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Setting six fields leaves the current millisecond in place, so it is cleared first.
		calendar.set(Calendar.MILLISECOND, 0);
		if (start) {
			calendar.set(year, month, 1, 0, 7, 0);
			return String.valueOf(calendar.getTimeInMillis() / 1000);
		} else {
			calendar.set(year, month + 1, 1, 0, 7, 0);
			return String.valueOf(calendar.getTimeInMillis() / 1000 - 1);
		}
	}

	public static Drawable getVectorDrawable(Context context, int drawableId, int color) {
		// mutate gives this drawable its own state, so the tint does not reach other drawables
		// loaded from the same resource.
		Drawable drawable = VectorDrawableCompat.create(context.getResources(), drawableId, null);
		drawable.mutate();
		DrawableCompat.setTint(drawable, color);
		drawable.invalidateSelf();
		return drawable;
	}

	public static void hideKeyboard(MainActivity activity) {
		// With nothing focused there is no window token, so the call is skipped.
		if (activity.getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	public static boolean isEmpty(String input) {
		// Null, empty and all-blank strings count as empty; isSpaceChar also catches no-break
		// spaces, which isWhitespace does not.
		if (input != null && input.length() != 0) {
			for (int i = 0; i < input.length(); i++) {
				char c = input.charAt(i);
				if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
					return false;
				}
			}
		}
		return true;
	}

	// Facebook hosts, excluding the link redirect hosts
	public static boolean isInternalFacebookPage(String url) {
		// A malformed URL makes URI.create throw and a URL without a host gives a null host; both
		// return false. Otherwise the host must name the site and be neither redirect host.
		if (isValid(url)) {
			try {
				URI uri = URI.create(url);
				String host = uri.getHost();
				if (isValid(host)) {
					return host.contains("facebook")
							&& !host.contains("lm.facebook.com") && !host.contains("l.facebook.com");
				}
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null, which counts as offline.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}


	public static boolean isValid(String url) {
		// Only the negation of isEmpty; no URL syntax is checked.
		return !isEmpty(url);
	}


	public static void openAboutActivity(Activity context) {
		LibsBuilder aboutBuilder = new LibsBuilder();
		aboutBuilder.b(true);
		aboutBuilder.withAboutAppName(context.getString(R.string.app_name));
		aboutBuilder.withActivityTitle(context.getString(R.string.menu_about));
		aboutBuilder.withActivityTheme(R.style.Theme_MyTheme);
		aboutBuilder.withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR);
		aboutBuilder.a(true);
		aboutBuilder.withAboutDescription(context.getString(R.string.about_info));
		aboutBuilder.start(context);
	}

	public static void openFAQDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("");
		builder.setPositiveButton(R.string.close, null);

		// The asset opened depends on the default locale's language. Lines are joined without line
		// breaks, so layout comes from the HTML markup; if reading fails the dialog still opens,
		// without a message.
		boolean languageMatches = Locale.getDefault().getLanguage().contains("");
		try (final BufferedReader r = new BufferedReader(
				new InputStreamReader(context.getAssets().open(languageMatches ? "" : "")))) {
			final StringBuilder sb = new StringBuilder();
			String next;
			while ((next = r.readLine()) != null) {
				sb.append(next);
			}
			builder.setMessage(Html.fromHtml(sb.toString()));

		} catch (IOException e) {
			e.printStackTrace();
		}
		builder.show();
	}

	public static void openFeedbackDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.feedback_title);
		builder.setMessage(R.string.feedback_message);

		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.menu_send, null);

		int padding = getPxFromDp(context, 20);

		AlertDialog dialog = builder.create();
		final EditText editText = new EditText(context);
		dialog.setView(editText, padding, padding, padding, padding);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.show();

		// getButton returns a button only after show, and this listener replaces the default one
		// that would close the dialog, so a rejected text leaves the dialog open with a toast.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
			String text = editText.getText().toString().trim();
			// Trimmed text under 15 characters, or text matching invalidMails, is rejected.
			if (text.length() < 15 || invalidMails.matcher(text).matches()) {
				Toast.makeText(context.getApplicationContext(), R.string.feedback_too_short, Toast.LENGTH_SHORT).show();
			} else {
				String version = "";
				try {
					// If the package lookup fails, the subject carries an empty version.
					version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException ignored) {
				}
				String extraData = "\n\n" + Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.PRODUCT;
				extraData += "\nAndroid: " + Build.VERSION.SDK_INT;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
				intent.putExtra(Intent.EXTRA_SUBJECT, "VideoDownloader " + version);
				// The body uses the untrimmed text, then the maker, model, product and SDK level.
				intent.putExtra(Intent.EXTRA_TEXT, editText.getText().toString() + extraData);

				context.startActivity(Intent.createChooser(intent, context.getString(R.string.menu_send)));
				dialog.dismiss();
			}
		});
	}


	public static int parseVideoLength(String length) {
		// Expects minutes and seconds around a colon: "3:25" gives 3 * 60 + 25 = 205. Fewer than
		// two parts throws ArrayIndexOutOfBoundsException, non-digits throw NumberFormatException,
		// and parts after the second are ignored.
		String[] arr = length.split(":");
		return Integer.parseInt(arr[0]) * 60 + Integer.parseInt(arr[1]);
	}

	public static String parseVideoLength(int length) {
		// 205 seconds splits into min 3 and sec 25.
		int min = length / 60;
		int sec = length % 60;
		return String.format(Locale.US, "", min, sec);
	}

	private static String removeIllegalChars(String input, String illegalChars) {
		// Null or blank input is returned as is, so callers may get null back.
		if (isEmpty(input)) {
			return input;
		}
		char[] message = input.toCharArray();
		// Each character is checked against every illegal one, costing input length times set
		// size.
		for (int i = 0; i < message.length; i++) {
			for (int j = 0; j < illegalChars.length(); j++) {
				if (message[i] == illegalChars.charAt(j)) {
					message[i] = ' ';
				}
			}
		}
		// Each spacesPattern match becomes one space, then the ends are trimmed.
		return spacesPattern.matcher(new String(message)).replaceAll(" ").trim();
	}

	public static void setIconColor(MenuItem item, int color) {
		// mutate keeps the tint off other items sharing the icon, and wrap lets DrawableCompat
		// tint it. The item must have an icon.
		Drawable temp = DrawableCompat.wrap(item.getIcon().mutate());
		DrawableCompat.setTint(temp, color);
		item.setIcon(temp);
	}

	public static void setListViewHeight(ListView listView, int elementHeight) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		// Fixed height from the item count: 3 items of 48 dp at density 2 are 288 px, two 2 px
		// dividers add 4, padding of 8 and 8 adds 16, giving 308 px.
		int pxElementInListSize = getPxFromDp(listView.getContext(), elementHeight);

		int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();

		totalHeight += pxElementInListSize * (listAdapter.getCount());
		totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1);

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Writing the params back through setLayoutParams makes the list lay out again with the
		// new height.
		params.height = totalHeight;
		listView.setLayoutParams(params);
	}

	public static void setWhiteIcon(MenuItem item) {
		setIconColor(item, Color.WHITE);
	}
}
