/*
 * Plays one video described by a JSON argument, showing its thumbnail until tapped, and lets the
 * user save the file to external storage or share it. onCreateView parses the JSON and calls
 * setupVideo, which loads the thumbnail and prepares the player; the player callbacks fall back to
 * the thumbnail on completion or error. The download and share buttons go through onClick, then
 * shareVideo or DownloadTask, whose onPostExecute switches the layouts and, when
 * shareAfterDownload is set, passes the file to shareFile. The app-wide App.isDownloading flag is
 * checked before any download starts. isDownloaded and getDownloadFile build the same file path
 * the task writes to.
 */
package com.nordetro.profile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nordetro.Activity.HomeActivity;
import com.nordetro.App;
import com.nordetro.Common.AppUtils;
import com.nordetro.R;
import com.nordetro.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.nordetro.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.nordetro.devbrackets.android.exomedia.listener.OnErrorListener;
import com.nordetro.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.nordetro.devbrackets.android.exomedia.ui.widget2.VideoView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerFragment extends androidx.fragment.app.Fragment implements View.OnClickListener
        , OnCompletionListener, OnErrorListener,
        OnPreparedListener {
    /**
     * The player and the two status rows (downloadLayout, doneLayout) are switched between visible
     * and gone by the methods below, rather than recreated.
     */
    VideoView videoView;
    SimpleDraweeView thumbView;
    RelativeLayout progressLayout,thumbLayout;
    LinearLayout downloadLayout,doneLayout;
    FrameLayout headerContainer;
    ImageView downloadButton,doneIcon,whatsappButton,shareButton;
    ProgressBar progressBar;
    TextView progressText;
    /**
     * Parsed from the "video_data" argument; the keys read are "thumb" for the preview image and
     * "path" for the video URL. It stays null if parsing fails in onCreateView.
     */
    JSONObject videoData;
    /**
     * Set by shareVideo when the file must be fetched first, so that DownloadTask.onPostExecute
     * shares it instead of showing the saved message; a plain download clears it.
     */
    boolean shareAfterDownload=false;

    /**
     * Empty means shareFile opens the system chooser; otherwise it targets that package directly.
     * onClick sets it before each call to shareVideo.
     */
    String sharePackage="";
    @Override
    public void onPause() {
        // Pausing only while playing, so a player that was never started or was reset is left
        // alone.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }

        super.onPause();
    }


    @Override
    public void onStop() {
        // Releases the player's resources; onCreateView has to run again before the view can play.
        if (videoView != null)
            videoView.release();
        super.onStop();
        // Undoes what onCreateView did to the host activity: portrait lock, hidden action bar and
        // full-screen flag. It then records "video_back" in the shared preferences.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (((HomeActivity) getActivity()).getSupportActionBar() != null) {
            ((HomeActivity) getActivity()).getSupportActionBar().show();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        HomeActivity.prefs.putBoolean2("video_back",true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_video_play, container, false);
        // The fragment starts in portrait, with the action bar hidden and the window full screen;
        // the screen-change button and onConfigurationChanged take over from here.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (((HomeActivity) getActivity()).getSupportActionBar() != null) {
            ((HomeActivity) getActivity()).getSupportActionBar().hide();
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        videoView = (VideoView)view.findViewById(R.id.video_videoview);


        headerContainer = (FrameLayout)view.findViewById(R.id.layoutHeaderContainer);
        thumbLayout = (RelativeLayout) view.findViewById(R.id.rl_thumb);
        thumbView = (SimpleDraweeView) view.findViewById(R.id.img_thumb);


        progressLayout = (RelativeLayout) view.findViewById(R.id.rl_progress);
        downloadLayout = (LinearLayout) view.findViewById(R.id.ll_download);
        doneLayout = (LinearLayout) view.findViewById(R.id.ll_done);
        progressText = (TextView) view.findViewById(R.id.tv_progress);
        doneIcon = (ImageView) view.findViewById(R.id.iv_done);
        downloadButton = (ImageView) view.findViewById(R.id.iv_download);
        whatsappButton = (ImageView) view.findViewById(R.id.iv_whatsapp);
        shareButton = (ImageView) view.findViewById(R.id.iv_share);

        downloadButton.setOnClickListener(this);
        whatsappButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        Bundle b = getArguments();

        try {
            // Throws a NullPointerException, not a JSONException, if the fragment was created
            // without arguments, because b would then be null.
            videoData = new JSONObject(b.getString("video_data"));

            videoView.setOnErrorListener(this);
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
            // The control bar's screen-change button flips the requested orientation. A
            // configuration that is neither portrait nor landscape leaves it unchanged.
            videoView.getVideoControls().setOnScreenChangeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggle between portrait and landscape
                    int currentOrientation = getActivity().getResources().getConfiguration().orientation;
                    if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    else if(currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
            });

            // Runs only when the JSON parsed; on failure the listeners stay unset and the
            // thumbnail shows no image.
            setupVideo();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Tapping the thumbnail is the only place playback starts: the preview hides and the
        // already prepared player becomes visible.
        thumbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(HomeActivity.activityContext,v);
                thumbLayout.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                videoView.start();
            }
        });
        setHasOptionsMenu(false);
        return view;
    }

    /**
     * Puts the screen back to its idle state. The thumbnail is shown and the player hidden, then
     * the player is reset and pointed at the "path" URL, so a later start plays from the
     * beginning.
     */
    public void setupVideo() {

        try {
            thumbLayout.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            // Progressive rendering lets the thumbnail appear in stages while it downloads;
            // passing the old controller reuses the view's existing controller.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(videoData.getString("thumb")))
                    .setProgressiveRenderingEnabled(true)
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(thumbView.getController()).build();
            thumbView.setController(controller);

            if(videoView.isPlaying())
                videoView.pause();
            videoView.reset();
            videoView.setMeasureBasedOnAspectRatioEnabled(true);
            videoView.setScaleType(ScaleType.FIT_CENTER);
            videoView.setVolume(1.0f);

            videoView.showControls();
            videoView.setVideoURI(Uri.parse(videoData.getString("path")));
            videoView.setOnPreparedListener(this);
            // Only the "done" row is switched on here; nothing is ever downloaded by this call.
            // The check uses the same folder and name that DownloadTask writes to.
            if(isDownloaded(videoData.getString("path"))){
                downloadLayout.setVisibility(View.GONE);
                doneLayout.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onError(Exception e) {
        // Returns to the thumbnail so the user can tap it to try again. Returning false leaves
        // further error handling to the player.
        thumbLayout.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
        HomeActivity.messenger.showToast(App.getLabel("failed_to_play_video"));
        return false;
    }

    /**
     * Repeats the reset part of setupVideo without reloading the thumbnail or checking for a saved
     * file, so the next tap on the thumbnail replays the video.
     */
    @Override
    public void onCompletion() {

        try {
            thumbLayout.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            if(videoView.isPlaying())
                videoView.pause();
            videoView.reset();
            videoView.setMeasureBasedOnAspectRatioEnabled(true);
            videoView.setScaleType(ScaleType.FIT_CENTER);
            videoView.setVolume(1.0f);

            videoView.showControls();
            videoView.setVideoURI(Uri.parse(videoData.getString("path")));
            videoView.setOnPreparedListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared() {
    }


    /**
     * Shares the saved copy when one exists; otherwise it downloads first and shares when the task
     * finishes. With no connection it works only when the file is already saved.
     */
    public void shareVideo(){
        // A running download still writes the file, so it is neither shared nor started again.
        if(App.isDownloading){
            HomeActivity.messenger.showToast(App.getLabel("download_running"));
            return;
        }
        if(HomeActivity.connectivityChecker.isConnected() || isDownloaded(videoData.optString("path"))){
            try {
                // The download branch sets shareAfterDownload before starting the task;
                // DownloadTask.onPostExecute reads the flag on the main thread once the download
                // has finished.
                if(isDownloaded(videoData.getString("path"))){
                    shareAfterDownload=false;
                    File downloadFile = getDownloadFile(videoData.getString("path"));
                    shareFile(downloadFile);
                }else{
                    shareAfterDownload=true;
                    downloadLayout.setVisibility(View.VISIBLE);
                    doneLayout.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.VISIBLE);
                    new DownloadTask().execute(videoData.getString("path"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            HomeActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
        }
    }

    /**
     * Does nothing but show a message unless the "permission" preference is true. The file is
     * exposed through the FileProvider authority "<package>.provider", with read permission
     * granted to the receiving app.
     */
    public void shareFile(File videoFile){
        if(HomeActivity.prefs.getBoolean("permission")) {

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(HomeActivity.activityContext, HomeActivity.activityContext.getPackageName() + ".provider", videoFile));

            if(sharePackage.equals("")){
                Intent intentToSend = Intent.createChooser(shareIntent, App.getLabel("make_share"));
                startActivity(intentToSend);
            }
            else{
                shareIntent.setPackage(sharePackage);
                // A targeted intent fails with ActivityNotFoundException when that package is not
                // installed, which gets its own message.
                try {
                    startActivity(shareIntent);
                }catch (ActivityNotFoundException ex){
                    HomeActivity.messenger.showToast("Whatsapp haven't been installed.");
                }
                catch (Exception ex){
                    HomeActivity.messenger.showToast("Error occurred, Try again!");
                }
            }
        }else {
            HomeActivity.messenger.showToast(App.getLabel("give_reqired_permission"));
        }


    }
    public boolean isDownloaded(String url){
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + File.separator + getResources().getString(R.string.app_name));
        File file = new File(myDir, "Gallery");
        // mkdir creates only the last level, so the Gallery folder is made here only if the
        // app-named folder already exists.
        if (!file.exists())file.mkdir();
        String uurl[] = url.toString().split("/");
        String outputFileName = uurl[uurl.length - 1];
        File videoFile = new File(file, outputFileName);
        if(videoFile.exists()){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Same path rule as isDownloaded, but returns the File whether or not it exists; shareVideo
     * calls it only after isDownloaded returned true.
     */
    public File getDownloadFile(String url){
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + File.separator + getResources().getString(R.string.app_name));
        File file = new File(myDir, "Gallery");
        if (!file.exists())file.mkdir();
        String uurl[] = url.toString().split("/");
        String outputFileName = uurl[uurl.length - 1];
        return  new File(file, outputFileName);

    }

    /**
     * Runs one download on a worker thread. It reports percentages through onProgressUpdate, and
     * onPostExecute gets the saved File, or null on failure.
     */
    public class DownloadTask extends AsyncTask<String, String, File> {
        /**
         * Held as a field only so the loop in doInBackground can assign it inside the while
         * condition.
         */
        int bytesRead;
        String videoPath="";

        @Override
        protected void onPreExecute() {
            downloadLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            // App.isDownloading is set here and cleared on every exit path: the no-folder branch, the catch
            // block and onPostExecute. onClick refuses a second download while it is set.
            App.isDownloading = true;
        }

        @Override
        protected File doInBackground(String... f_url) {
            File videoFile= null;
            Boolean isSDPresent=false;

            videoPath = f_url[0];
            try {
                // Uses mkdirs, which unlike isDownloaded also creates the app-named parent folder.
                // isSDPresent ends up false only when the folder was missing and could not be
                // created.
                File file = new File(Environment.getExternalStorageDirectory().toString() + File.separator + getResources().getString(R.string.app_name) + "/Gallery");
                isSDPresent = true;
                if (!file.exists()) {
                    if (!file.mkdirs())
                        isSDPresent = false;
                }
                if(isSDPresent){
                    String uurl[] = videoPath.toString().split("/");
                    String outputFileName = uurl[uurl.length - 1];
                    videoFile = new File(file, outputFileName);


                    // An earlier copy is removed first, so the new file is written from empty
                    // rather than appended to or mixed with old bytes.
                    if (videoFile.exists())
                        videoFile.delete();
                    URL url = new URL(videoPath);
                    URLConnection conexion = url.openConnection();
                    // This connection is used only to read the content length; the bytes come from
                    // url.openStream, which opens a separate connection.
                    conexion.connect();
                    int lenghtOfFile = conexion.getContentLength();
                    // download the file
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);

                    OutputStream output = new FileOutputStream(videoFile);
                    byte data[] = new byte[1024];

                    long total = 0;

                    while ((bytesRead = input.read(data)) != -1) {
                        total += bytesRead;
                        // Progress is skipped when the server sends no length (-1). For example,
                        // with a 2,000,000-byte file, 500,000 bytes read gives
                        // (500000*100)/2000000 = 25. total is a long, so the multiplication cannot
                        // overflow an int for large files.
                        if (lenghtOfFile > 0) publishProgress(""+(int)((total*100)/lenghtOfFile));
                        output.write(data, 0, bytesRead);
                    }

                    output.flush();
                    output.close();
                    input.close();

                }else { HomeActivity.messenger.logMessage(App.getLabel("can_not_create_folder"));App.isDownloading = false; }

            } catch (Exception e) {
                // A download that broke off leaves no partial file to be taken for a saved one.
                if (videoFile != null) videoFile.delete();
                App.isDownloading = false;
                return  null;
            }

            // When the folder could not be created, videoFile is still null here, so onPostExecute
            // treats that case as a failure.
            return videoFile;
        }

        protected void updateProgress(String... p) {
            // The percentage arrives as text from publishProgress and is parsed back to an int for
            // both the label and the bar.
            progressText.setText(Integer.parseInt(p[0])+" / 100");
            progressBar.setProgress(Integer.parseInt(p[0]));
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(File videoFile) {
            try {
                App.isDownloading = false;
                if(videoFile!=null) {

                    progressBar.setProgress(0);
                    downloadLayout.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    doneLayout.setVisibility(View.VISIBLE);
                    if(shareAfterDownload){
                        shareFile(videoFile);
                        // Cleared after sharing so that a later plain download shows the saved
                        // message instead of sharing again.
                        shareAfterDownload=false;
                    }else{
                        HomeActivity.messenger.showToast(App.getLabel("saved_to_gallery"));
                    }

                }else {
                    // On failure the download row stays visible so the user can start the download
                    // again.
                    downloadLayout.setVisibility(View.VISIBLE);
                    doneLayout.setVisibility(View.GONE);
                    progressBar.setProgress(0);
                    progressLayout.setVisibility(View.GONE);
                    HomeActivity.messenger.showToast(App.getLabel("error_occurred_try_again"));
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }



    }

    @Override
    public void onClick(View v) {
        // Each button click first hides the soft keyboard, using the activity's static context.
        AppUtils.hideKeyboard(HomeActivity.activityContext,v);
        switch (v.getId()) {
            case R.id.iv_download:
                // Unlike shareVideo, a download needs a connection even if the file is already
                // saved, and it deletes and re-fetches that file.
                if(HomeActivity.connectivityChecker.isConnected()){
                    try {
                        if(App.isDownloading){
                            HomeActivity.messenger.showToast(App.getLabel("download_running"));
                        }
                        else{
                            progressLayout.setVisibility(View.VISIBLE);
                            downloadLayout.setVisibility(View.VISIBLE);
                            shareAfterDownload=false;
                            new DownloadTask().execute(videoData.getString("path"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else{
                    HomeActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
                }
                break;
            case R.id.iv_share:
                // Both share buttons go through shareVideo; they differ only in sharePackage,
                // which shareFile reads to decide between the chooser and a direct launch.
                sharePackage="";
                shareVideo();
                break;
            case R.id.iv_whatsapp:
                sharePackage="com.whatsapp";
                shareVideo();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("myOri",newConfig.orientation +"1.2");
        // In portrait the header is sized from the screen width: 1080 px wide gives (int)(1080 /
        // 1.78) = 606 px high.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            if (((HomeActivity) getActivity()).getSupportActionBar() != null) {
                ((HomeActivity) getActivity()).getSupportActionBar().hide();
            }
            // Clearing and then setting FLAG_FULLSCREEN around FLAG_FORCE_NOT_FULLSCREEN leaves
            // both flags set; the landscape branch clears the force flag again.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            DisplayMetrics displaymetrics = new  DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // The params object is changed in place; the header's parent must be a LinearLayout,
            // or this cast throws.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContainer.getLayoutParams();
            lp.height = (int) ((double)displaymetrics.widthPixels / 1.78);




        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (((HomeActivity) getActivity()).getSupportActionBar() != null) {
                ((HomeActivity) getActivity()).getSupportActionBar().hide();
            }

            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContainer.getLayoutParams();
            // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so in landscape the header fills its
            // parent in both directions.
            lp.height = -1;
            lp.width= -1;


        }

    }

}
