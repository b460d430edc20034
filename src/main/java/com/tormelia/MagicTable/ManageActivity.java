/*
 * Runs the media-library screen for the connected table. It fetches the remote file list over
 * HTTP, lets the user add local images or a video and edit the list in a RecyclerView, then syncs
 * with the server. `items` is the working list shown by the adapter, and `defaultItems` is the
 * list taken to be on the server. On sync, `UpdateValues` compares the two to build a delete
 * request and split new items into upload groups. It then sends the delete and starts the loading
 * spinner, and the listener classes receive the responses and the animation end.
 */
package com.tormelia.MagicTable;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.listeners.ActivityResponseCallback;
import app.listeners.AnimationEndListener;
import app.listeners.FinishCallback;
import app.listeners.ResetCallback;
import app.beacon.MediaItem;
import app.config.SwipeCallback;
import app.config.TcpClient;
import app.ui.adapter.ImageListAdapter;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.tormelia.MagicTable.Services.TcpServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageActivity extends AppCompatActivity {
    public RecyclerView recyclerView;
    /**
     * `items` is the same list object the adapter was given. `defaultItems` holds the server-side
     * state that `UpdateValues` diffs against to decide which remote files to delete.
     */
    public List<MediaItem> items = new ArrayList<>(),defaultItems=new ArrayList<>();
    /**
     * Filled by `UpdateValues`, with each inner list sized for one multipart request through
     * `startUpload`. Nothing in this class clears it, so groups from earlier syncs stay in it.
     */
    public List<List<MediaItem>> groups = new ArrayList<>();
    public LinearLayout addLayout,syncLayout,allLayout;

    public ImageListAdapter adapter;

    public volatile int selectedIndex=0;

    public void bindViews(){
        loadingImage =findViewById(R.id.img_loading);
        recyclerView= findViewById(R.id.library);
        addLayout=findViewById(R.id.linear_add);
        syncLayout=findViewById(R.id.linear_sync);
        allLayout=findViewById(R.id.linear_all);
    }

    /**
     * Expects a JSON object keyed "0", "1", … up to its length minus one, each holding a "name".
     * Only names containing a backslash are kept, and a name containing "video" becomes a video
     * item. For example, {"0":{"name":"a\\video1.mp4"}} yields one video item. A JSONException
     * ends parsing and keeps the items added so far.
     */
    public void parseFileList(String rtnString){
        try{
            JSONObject object=new JSONObject(rtnString);
            int fileLength=object.length();
            for(int i=0;i<fileLength;i++){
                JSONObject fileInfo=object.getJSONObject(""+i);
                String fileName=fileInfo.getString("name");
                if(fileName.contains("\\")){
                    MediaItem item=null;
                    String url="http://" + TcpClient.host+":3393/"+ TcpServices.defaultId + "/"+fileInfo.getString("name");
                    if(fileInfo.getString("name").contains("video")) {
                        item=new MediaItem(url, fileInfo.getString("name"), true);
                    }else {
                        item=new MediaItem(url,fileInfo.getString("name"),false);
                    }
                    // The same instance goes into both lists, so the diff in `UpdateValues`
                    // compares identical names for untouched entries.
                    defaultItems.add(item);
                    items.add(item);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void addSelected(List<LocalMedia> selectedList){
        int listLen=selectedList.size();
        MediaItem item=null;
        for(int i=0;i<listLen;i++){
            String path=selectedList.get(i).getPath();
            // Type is judged only by the last three characters of the path. Size uses whole
            // decimal megabytes, so 100,999,999 bytes gives 100 and passes, while 101,000,000
            // bytes gives 101 and is rejected.
            if(path.substring(path.length()-3).equals("mp4")){
                File file=new File(path);
                long fileSize=file.length()/1000000;
                if(fileSize>100){
                    Toast toast=Toast.makeText(ManageActivity.this, "请选择小于100M的文件", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                    // Stops the whole loop, so later selections are dropped too. Earlier ones stay
                    // added, and the adapter is still refreshed.
                    break;
                }
                // The name "local" marks items not yet on the server. `UpdateValues` stops its
                // server-name matching at the first such item.
                item=new MediaItem(selectedList.get(i).getPath(),"local",true);
            }else {
                item=new MediaItem(selectedList.get(i).getPath(),"local",false);
            }
            items.add(item);
        }
        adapter.setImages(items);
    }

    public void loadPicList(){
        String url="http://"+TcpClient.host+":3391/fileServer/getPicList_"+TcpServices.defaultId +"_phone_"+ MainActivity.deviceId;
        Request request=new Request.Builder().url(url).get().build();
        OkHttpClient okHttpClient=new OkHttpClient();
        Call call=okHttpClient.newCall(request);
        // `items` is emptied before the asynchronous request, but `defaultItems` is not cleared
        // here.
        items.clear();
        call.enqueue(new ActivityResponseCallback(this));
    }

    public void refreshList(){
        loadPicList();
    }

    /**
     * Copies element references into a fresh content list, so later reordering of `items` does not
     * change the snapshot.
     */
    public void AsDefault(View v){
        defaultItems.clear();
        for(int i=0;i<items.size();i++){
            defaultItems.add(items.get(i));
        }
    }

    public void ReloadDefault(View v){
        items.clear();
        for(int i=0;i<defaultItems.size();i++){
            items.add(defaultItems.get(i));
        }
        adapter.setImages(items);
    }

    /**
     * Builds the adapter around `items`. `addSelected` and `ReloadDefault` call `adapter`, so this
     * must have run before them.
     */
    public void setupRecycler(){
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter=new ImageListAdapter(this, items);
        // `SwipeCallback` wraps the adapter so the touch helper's gestures act on the adapter's
        // list.
        ItemTouchHelper itemTouchHelper=new ItemTouchHelper(new SwipeCallback(adapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage);
        int flag= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS|WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().addFlags(flag);

        bindViews();
        refreshList();
    }

    /**
     * The picked images return through `onActivityResult` with `CHOOSE_REQUEST`. The layouts
     * switch at once, not when the result arrives.
     */
    public void AddImg(View v){
        PictureSelector.create(ManageActivity.this)
                .openGallery(PictureMimeType.ofImage())
                .forResult(PictureConfig.CHOOSE_REQUEST);
        syncLayout.setVisibility(View.VISIBLE);
        addLayout.setVisibility(View.GONE);
    }

    /**
     * One video at most, through the same request code, so `addSelected` handles it like images.
     */
    public void AddVideo(View v){
        PictureSelector.create(ManageActivity.this)
                .openGallery(PictureMimeType.ofVideo())
                .videoQuality(0)
                .maxSelectNum(1)
                .forResult(PictureConfig.CHOOSE_REQUEST);
        syncLayout.setVisibility(View.VISIBLE);
        addLayout.setVisibility(View.GONE);
    }

    public void ShowAdd(View v){
        addLayout.setVisibility(View.VISIBLE);
        syncLayout.setVisibility(View.GONE);
    }

    public void BackSync(View v){
        syncLayout.setVisibility(View.VISIBLE);
        addLayout.setVisibility(View.GONE);
    }

    public void CloseLibrary(View v){
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, and the list is unchanged.
        if(resultCode== RESULT_OK){
            switch (requestCode){
                case PictureConfig.CHOOSE_REQUEST:
                    addSelected(PictureSelector.obtainMultipleResult(data));
                    break;
                default:
                    break;
            }
        }
    }

    public ImageView loadingImage;
    public int spinTurns=1;
    /**
     * Hides every panel and shows the spinner while the delete and upload requests run.
     */
    public void UpdateValues(View v){
        sendBroadcast(new Intent("com.tormelia.MagicTable.REMOVE_LIST"));
        recyclerView.setVisibility(View.GONE);
        addLayout.setVisibility(View.GONE);
        syncLayout.setVisibility(View.GONE);
        allLayout.setVisibility(View.GONE);
        loadingImage.setVisibility(View.VISIBLE);
        JSONObject reqObject=new JSONObject();
        int defaultLen=defaultItems.size();
        int i=0,j=0;
        // default entries not matched in order by the current server items are marked for deletion
        for(i=0;i<items.size();i++){
            // Example: defaults [A,B,C] with items [A,C,local]. A matches at j=0, which moves j to
            // 1. For C, B differs and becomes "1":"B", then C matches and j becomes 3. "local"
            // then breaks out with i=2.
            if(!items.get(i).getName().equals("local")){
                for(;j<defaultItems.size();j++){
                    String defaultTag=defaultItems.get(j).getName();
                    String itemTag=items.get(i).getName();
                    if(!defaultTag.equals(itemTag)){
                        try{
                            reqObject.put(""+j,defaultItems.get(j).getName());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }else {
                        j++;
                        break;
                    }
                }
            }else {
                // Any server item after the first local one is never matched. The loop below then
                // marks the unmatched defaults for deletion.
                break;
            }
        }
        // Defaults the matching never reached are deleted, keyed by their index in `defaultItems`.
        for(;j<defaultItems.size();j++){
            try{
                reqObject.put(""+j,defaultItems.get(j).getName());
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        // split the remaining items into upload groups, each closed by a video
        while(i<items.size()){
            List<MediaItem> tmpItemList=new ArrayList<>();
            for(;i<items.size();i++){
                String path=items.get(i).getUrl();
                String filetype=path.substring(path.length()-3);
                tmpItemList.add(items.get(i));
                if(filetype.equals("mp4")){
                    i++;
                    break;
                }
            }
            groups.add(tmpItemList);
        }
        // The delete is issued before any upload, and its response goes to `ResetCallback`.
        deleteRemoteFiles(reqObject.toString());
        spinLoading();
    }

    /**
     * Gives code that holds only the activity a way to start the private upload of one group.
     */
    public static void startUpload(ManageActivity activity, List<MediaItem> list) {
        activity.uploadFiles(list);
    }

    /**
     * `rotation()` sets an absolute angle, so repeating with an unchanged `spinTurns` adds no
     * further turn. The value is only read here.
     */
    public void spinLoading(){
        loadingImage.animate().rotation(360*spinTurns).setDuration(800)
                .setInterpolator(new LinearInterpolator()).setListener(new AnimationEndListener(this));
    }

    private void deleteRemoteFiles(String delFiles) {//{"0":xxx.jpg,"1":xxxx.jpg}
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody requestBody = RequestBody.create(mediaType, delFiles);
        String url = "http://" + TcpClient.host + ":3391/fileServer/delFile_" + TcpServices.defaultId;
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        okHttpClient.newCall(request).enqueue(new ResetCallback(this));
    }

    /**
     * Builds one multipart request from the list. Images add a "picture" part. A video adds a
     * "video" part plus a "thumbnail" part taken from one of its frames.
     */
    private void uploadFiles(List<MediaItem> uploadList){
        OkHttpClient httpClient = new OkHttpClient();
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        int imgNum=uploadList.size();
        for(int i=0;i<imgNum;i++){
            String path = uploadList.get(i).getUrl();
            String filetype=path.substring(path.length()-3);
            File file = new File(path);
            String newFileName="";
            RequestBody partBody=null;
            String partName="";
            if(filetype.equals("mp4")){
                bodyBuilder.addFormDataPart("video", path.substring(path.lastIndexOf("/")+1),
                        RequestBody.create(MediaType.parse("video"), file));
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                media.setDataSource(path);
                long duration=Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                Bitmap bitmap = null;
                // The duration is in milliseconds and frame times in microseconds.
                if(duration>3000){
                    bitmap = media.getFrameAtTime(3000 * 1000);
                }else {
                    bitmap = media.getFrameAtTime(duration/2 * 1000);
                }
                // Every video's thumbnail is written to this one fixed file, which is deleted
                // first. Each group from `UpdateValues` carries at most one video.
                File newFile=new File(getExternalFilesDir("th").toString()+"/th.png");
                if(newFile.exists()){
                    newFile.delete();
                }
                try {
                    media.release();
                    FileOutputStream outputStream=new FileOutputStream(newFile);
                    // Encoded as JPEG at quality 50 into the file that is sent under a png name.
                    bitmap.compress(Bitmap.CompressFormat.JPEG,50,outputStream);
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Example: /sdcard/a/clip.mp4 becomes "clip.png", so the server receives the
                // thumbnail under the video's base name.
                newFileName=path.substring(path.lastIndexOf("/")+1, path.length()-3)+"png";
                partBody= RequestBody.create(MediaType.parse("image"), newFile);
                partName="thumbnail";
            }else {
                newFileName=path.substring(path.lastIndexOf("/")+1);
                partBody=RequestBody.create(MediaType.parse("image"), file);
                partName="picture";
            }
            bodyBuilder.addFormDataPart(partName, newFileName,
                    partBody);
        }
        MultipartBody requestBody = bodyBuilder.build();

        // The target includes both the table id and this phone's device id, and `FinishCallback`
        // handles the response.
        String url = "http://" + TcpClient.host + ":3391/fileServer/uploadFile_" + TcpServices.defaultId + "_"+ MainActivity.deviceId;
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(new FinishCallback(this));
    }
}
