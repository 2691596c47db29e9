/*
 * Fetches a zipped asset and unpacks it on a background thread, reporting progress and a
 * DownloadResult to a TaskCallback. Unless bundled is set, it first tries to install a dynamic
 * feature module through Play Core split install and copy the asset from it. It does this by
 * polling session states that the listener objects given this task can reach. If that fails and
 * the task was not cancelled, it downloads the zip over HTTP from a list of base URLs. The zip at
 * targetPath is extracted into a folder named after it, then deleted. Progress 0–100 covers
 * fetching, and values above 100 count extracted files.
 */
package dalvitor.actionmovie.free;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.FileHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadFileTask extends AsyncTask<Void, Integer, Void> implements ProgressTask {

	/**
	 * The asset name is appended to each base URL.
	 */
	private static final String[] primaryUrls = { "https://" + AppLibraryApp.HOMECLOUD_IP + "/moviebooth/v128/" };
	private static final String[] fallbackUrls = {"https://" + AppLibraryApp.HOMECLOUD_IP + "/moviebooth/v128/" };
	// These are ISO 3166-1 alpha-2 codes
	private static final String[] europeanCountryCodes = { "AL", "AD", "AZ", "AT", "AM", "BE", "BA", "BG", "BY", "HR", "CY", "CZ", "DK", "EE", "FO", "FI", "AX", "FR", "GE", "DE", "GI", "GR", "VA", "HU", "IS", "IE", "IT",
			"KZ", "LV", "LI", "LT", "LU", "MT", "MC", "MD", "ME", "NL", "NO", "PL", "PT", "RO", "RU", "SM", "RS", "SK", "SI", "ES", "SJ", "SE", "CH", "TR", "UA", "MK", "GB", "GG", "JE", "IM" };

	/**
	 * Has no methods; the polling loop casts it to Dungeons.DungeonsInstallConfirmation to call
	 * confirmInstall.
	 */
	public interface InstallConfirmation {
	}

	public DownloadFileTask(String assetName, String targetPath, Context context, boolean bundled) {
		this.assetName = assetName;
		this.targetPath = targetPath;
		this.context = context;
		this.bundled = bundled;
	}

	private String assetName;
	private Context context;
	private String targetPath;
	private TaskCallback listener;
	private DownloadResult result;
	private boolean bundled;
	private String statusMessage;

	protected String moduleName;

	/**
	 * FAILED is the starting value; only the split-install path sets the others.
	 */
	private enum InstallModuleResult {
		SUCCESS, FAILED, CANCELLED
	}

	protected Integer sessionId;
	/**
	 * Synchronized because it is read by the polling loop on the background thread.
	 */
	protected Map<Integer, SplitInstallSessionState> sessionStates = Collections.synchronizedMap(new HashMap<Integer, SplitInstallSessionState>());
	protected Exception failure;
	protected InstallConfirmation installConfirmation;

	/**
	 * Sends progress 0 at once, and if a finished result is still held (onPostExecute ran with no
	 * listener), delivers it immediately.
	 */
	public void setListener(TaskCallback listener) {
		this.listener = listener;
		if (this.listener != null) {
			this.listener.onProgress(null, 0);
		}
		if (result != null && result.isFinished() && this.listener != null) {
			this.listener.onResult(result);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		int count;
		InputStream input = null;
		OutputStream output = null;
		boolean downloaded = false;
		boolean cancelled = false;
		byte data[] = new byte[1024];

		// A bundled asset skips both fetching steps and extracts the file already at targetPath.
		if (bundled == false) {
			statusMessage = "Downloading from server...";
			publishProgress(0);

			InstallModuleResult installResult = InstallModuleResult.FAILED;
			// Without API 21+ or a module name, installResult stays FAILED and the HTTP download
			// follows.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(moduleName)) {
				SplitInstallManager installManager = SplitInstallManagerFactory.create(context);

				Set<String> installedModules = installManager.getInstalledModules();
				// An already installed module counts as success without starting a session.
				if (installedModules != null && installedModules.contains(moduleName)) {
					installResult = InstallModuleResult.SUCCESS;
				} else {
					// Cleared so that values from an earlier run cannot end the new polling loop.
					sessionId = null;
					failure = null;
					SplitInstallRequest request = SplitInstallRequest.newBuilder().addModule(moduleName).build();

					DownloadStateListener stateListener = new DownloadStateListener(this);
					// Registered before startInstall so no state update of the new session is
					// missed; it is unregistered after the loop.
					installManager.registerListener(stateListener);

					installManager.startInstall(request).addOnSuccessListener(new DownloadResultListener(this)).addOnFailureListener(new DownloadFailureListener(this));

					boolean installConfirmed = false;
					// Poll the session state until the install finishes, fails or is cancelled
					while (failure == null) {
						if (sessionId != null) {
							SplitInstallSessionState sessionState = sessionStates.get(sessionId);
							if (sessionState != null) {
								// Percent downloaded, e.g. 2,500,000 of 10,000,000 bytes gives 25;
								// Math.max avoids dividing by zero while the total is 0.
								publishProgress(((int) (100 * (double) sessionState.bytesDownloaded() / Math.max(1, sessionState.totalBytesToDownload()))));

								int status = sessionState.status();
								if (status == SplitInstallSessionStatus.INSTALLED) {
									installResult = InstallModuleResult.SUCCESS;
									break;
								} else if (status == SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION && !installConfirmed) {
									// Confirmation is asked only once per install; without a
									// confirmer, or when it returns false, the session is
									// cancelled while installResult stays FAILED, so the HTTP
									// download is tried next.
									if (installConfirmation != null && ((Dungeons.DungeonsInstallConfirmation) installConfirmation).confirmInstall(installManager, sessionState)) {
										installConfirmed = true;
									} else {
										installManager.cancelInstall(sessionId);
										break;
									}
								} else if (status == SplitInstallSessionStatus.CANCELED) {
									installResult = InstallModuleResult.CANCELLED;
									break;
								} else if (status == SplitInstallSessionStatus.FAILED) {
									break;
								}
							}

							// A session id of 0 is treated as an immediate success.
							if (sessionId == 0) {
								publishProgress(100);
								installResult = InstallModuleResult.SUCCESS;
								break;
							}
						}

						if (isCancelled()) {
							if (sessionId != null) {
								installManager.cancelInstall(sessionId);
							}
							installResult = InstallModuleResult.CANCELLED;
							break;
						}

						try {
							// Polls every 100 ms.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							// empty
						}
					}
					installManager.unregisterListener(stateListener);
				}
			}

			if (installResult == InstallModuleResult.SUCCESS) {
				downloaded = true;
			}

			if (downloaded == true) {
				// Recreate the package context so the installed module's assets are accessible
				try {
					context = context.createPackageContext(context.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e2) {
					Log.e("Download", "error creating new context", e2);
				}

				// A failed copy leaves downloaded false, which sends the task on to the HTTP
				// download.
				downloaded = FileHelper.copyFromAssets(context, assetName, new File(targetPath));
			}

			Log.i("Download", "effect module result=" + installResult + ", downloaded=" + downloaded);

			if (isCancelled() || installResult == InstallModuleResult.CANCELLED) {
				cancelled = true;
			}

			if (downloaded == false && cancelled == false) {
				ArrayList<String> downloadUrls = new ArrayList<String>();
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// Upper-cased for comparison against the code list; an empty code matches no
				// entry.
				String countryCode = telephonyManager.getNetworkCountryIso();
				if (countryCode != null) {
					countryCode = countryCode.toUpperCase();
				}
				Random r = new Random();
				// One random primary goes first, so one URL can be tried twice, e.g. with one
				// primary: [p, p, f] in Europe, [p, f, p] elsewhere.
				int idx = r.nextInt(primaryUrls.length);
				downloadUrls.add(primaryUrls[idx]);
				if (Arrays.asList(europeanCountryCodes).contains(countryCode)) {
					downloadUrls.addAll(Arrays.asList(primaryUrls));
					downloadUrls.addAll(Arrays.asList(fallbackUrls));
				} else {
					downloadUrls.addAll(Arrays.asList(fallbackUrls));
					downloadUrls.addAll(Arrays.asList(primaryUrls));
				}

				for (String url : downloadUrls) {
					String resolvedUrl = url + assetName;
					input = null;
					output = null;
					try {
						URL downloadUrl = new URL(resolvedUrl);

						URLConnection connection = downloadUrl.openConnection();
						connection.setConnectTimeout(5000);
						connection.setReadTimeout(5000);

						connection.connect();

						// getContentLength returns -1 when the server sends no length.
						long size = connection.getContentLength();
						long total = 0;

						input = new BufferedInputStream(connection.getInputStream());

						// The first chunk is read before the output file is opened, so a failing
						// stream ends as DOWNLOAD_FAILURE before this attempt creates the file.
						count = input.read(data);
						try {
							output = new FileOutputStream(targetPath);
						} catch (IOException e1) {
							// An output file that cannot be opened is reported like a write
							// failure, and downloaded stays false, so the next URL is tried.
							this.result = new DownloadResult(true, false, "UNZIPPING_FAILURE");
						}
						if (output != null) {
							boolean writeFailed = false;
							while (count != -1) {
								if (isCancelled()) {
									downloaded = false;
									break;
								}

								// For example, a size of 2048 and a total of 1024 gives progress
								// 50.
								total += count;
								// Without a content length (size -1) the progress stays at 0.
								publishProgress((int) (size > 0 ? total * 100 / size : 0));
								try {
									output.write(data, 0, count);
								} catch (IOException e1) {
									downloaded = false;
									this.result = new DownloadResult(true, false, "UNZIPPING_FAILURE");
									Log.d("download", "write: " + e1.getMessage());
									writeFailed = true;
									break;
								}
								count = input.read(data);
							}

							if (!writeFailed) {
								// Success only when the stream was read to its end; a cancel break
								// leaves downloaded false.
								if (count == -1) {
									downloaded = true;
								}
								try {
									output.flush();
								} catch (IOException e) {
									downloaded = false;
									this.result = new DownloadResult(true, false, "UNZIPPING_FAILURE");
									Log.d("download", "flush: " + e.getMessage());
								}
							}
						}
					} catch (Exception e) {
						this.result = new DownloadResult(true, false, "DOWNLOAD_FAILURE");
						Log.d("download", "" + e.getMessage());
					} finally {
						try {
							if (input != null)
								input.close();
						} catch (IOException e) {
						}
						try {
							if (output != null)
								output.close();
						} catch (IOException e) {
						}
					}
					// Stops at the first success or on cancel; otherwise the next URL is tried,
					// and result keeps the last failure code.
					cancelled = isCancelled();
					if (downloaded == true || cancelled == true) {
						break;
					}
				}
			}
		} else {
			downloaded = true;
		}

		if (cancelled)
			deleteTargetFile();
		else if (downloaded) {
			File target = new File(targetPath);
			// For example, "/x/fx.zip" becomes "/x/fx/"; every ".zip" in the path is removed.
			String location = target.getPath().replace(".zip", "") + "/";
			statusMessage = "Extracting resources...";

			boolean unzippingSuccessful = true;
			ZipInputStream zis = null;
			try {
				createDirectory(location);
				FileInputStream fis = new FileInputStream(targetPath);
				zis = new ZipInputStream(fis);
				ZipEntry ze;
				int fileCount = 0;
				while ((ze = zis.getNextEntry()) != null) {
					if (isCancelled()) {
						unzippingSuccessful = false;
						break;
					}
					// Throws for entries that would land outside the folder, and the catch below
					// turns that into UNZIPPING_FAILURE.
					File entryFile = resolveEntry(location, ze.getName());
					if (ze.isDirectory()) {
						createDirectory(entryFile.getPath());
					} else {
						// An archive need not list a file's folders as entries of their own.
						createDirectory(entryFile.getParent());
						output = new FileOutputStream(entryFile);
						while ((count = zis.read(data)) > 0) {
							output.write(data, 0, count);
						}
						++fileCount;
						// The third extracted file, for example, reports 103.
						publishProgress(100 + fileCount);
						zis.closeEntry();
						output.close();
					}
				}
				zis.close();
			} catch (Exception e) {
				unzippingSuccessful = false;
				Log.e("Decompress", "unzip", e);
			} finally {
				try {
					if (zis != null)
						zis.close();
				} catch (IOException e) {
				}
				try {
					if (output != null)
						output.close();
				} catch (IOException e) {
				}
			}

			// On failure the zip is kept when extraction stopped because of a cancel, and deleted
			// otherwise.
			if (unzippingSuccessful) {
				this.result = new DownloadResult(true, true, null);
				deleteTargetFile();
			} else {
				this.result = new DownloadResult(true, false, "UNZIPPING_FAILURE");
				if (!isCancelled())
					deleteTargetFile();
			}
		} else {
			// Keeps a more specific failure code from an HTTP attempt, defaulting to
			// DOWNLOAD_FAILURE when no attempt recorded one.
			if (this.result == null) {
				this.result = new DownloadResult(true, false, "DOWNLOAD_FAILURE");
			}
			deleteTargetFile();
		}

		// Drops the context reference once the work is done.
		context = null;
		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		// The result is delivered once and then cleared; without a listener it stays stored for
		// setListener.
		if (listener != null) {
			listener.onResult(result);
			result = null;
			listener = null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (listener != null) {
			// statusMessage is whatever the background thread set last.
			listener.onProgress(statusMessage, values[0]);
		}
	}

	/**
	 * Both paths are canonicalized, so "../" segments are resolved. The entry must be the folder
	 * itself or lie below it with a separator, so "/x/fx2/a" is rejected for the base "/x/fx".
	 */
	private File resolveEntry(String location, String name) throws IOException {
		File base = new File(location).getCanonicalFile();
		File entry = new File(base, name).getCanonicalFile();
		if (!entry.equals(base) && !entry.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Zip entry outside of target directory: " + name);
		}
		return entry;
	}

	/**
	 * mkdirs also creates missing parent folders.
	 */
	private void createDirectory(String path) {
		File f = new File(path);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}

	private void deleteTargetFile() {
		File targetFile = new File(targetPath);
		if (targetFile.exists()) {
			targetFile.delete();
		}
	}
}
