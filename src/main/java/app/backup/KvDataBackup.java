/*
 * Backs up the sync store's SearchEngine entries under the "kvdata" key as a Base64-encoded JSON
 * array, recording which entry of each kind is selected. Export marks an entry "selected" when its
 * id matches ReaderSettings' spacing (type 1) or opacity (type 2). Import saves all entries, then
 * looks up each selected one in the store again and writes that stored id back into the matching
 * setting.
 */
package app.backup;

import android.util.Base64;

import static app.config.AppConstants.utf8Charset;
import static app.config.AppConstants.utf8Name;

import app.flags.ReaderSettings;
import app.history.HistoryStore;
import app.storage.sync.SearchEngine;
import app.util2.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

public class KvDataBackup implements BackupItem {
    public final HistoryStore historyStore;
    public final ReaderSettings readerSettings;

    public KvDataBackup(HistoryStore historyStore, ReaderSettings readerSettings) {
        this.historyStore = historyStore;
        this.readerSettings = readerSettings;
    }

    @Override
    public String export() {
        try {
            // tapZone is the selected user-agent id, border the selected search-engine id.
            int tapZone=readerSettings.getSpacing();
            int border=readerSettings.getOpacity();
            
            List<SearchEngine> list=historyStore.getSyncStore().getAll();
            JSONArray jsonArray= new JSONArray();
            // An entry whose JSON conversion fails is logged and left out; the others are still
            // exported.
            for(SearchEngine item:list){
                try{
                    JSONObject jsonObject=item.toJson();
                    if(item.getType()==1 && tapZone==item.getId()){
                        jsonObject.put("selected",true);
                    }
                    if(item.getType()==2 && border==item.getId()){
                        jsonObject.put("selected",true);
                    }
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    Timber.w(e);
                }
            }

            String outText = jsonArray.toString().trim();
            outText = new String(Base64.encode(outText.getBytes(utf8Charset), Base64.DEFAULT), utf8Charset);
            return outText;
        }catch (Exception e){
            Timber.w(e);
        }


        return "";
    }

    @Override
    public boolean importData(String text) {
        if (StringUtils.isBlank(text)) {
            return false;
        }
        try {
            String str = new String(Base64.decode(text, Base64.DEFAULT), utf8Name);

            // Text that isn't a JSON array, or any element that isn't a JSON object, aborts the
            // import with false before anything is saved.
            JSONArray jsonArray= new JSONArray(str);
            List<SearchEngine> items= new ArrayList<>();
            List<SearchEngine> selectedItems= new ArrayList<>();
            int length=jsonArray.length();
            for(int n=0;n<length;n++){
                JSONObject jsonObject = jsonArray.getJSONObject(n);
                SearchEngine item=SearchEngine.fromJson(jsonObject);
                if(item!=null){
                    items.add(item);
                    if(jsonObject.optBoolean("selected",false)){
                        selectedItems.add(item);
                    }
                }
            }
            boolean result=false;
            if(!items.isEmpty()){
                result=historyStore.getSyncStore().saveAll(items);
            }
            if(!selectedItems.isEmpty()){
                for(SearchEngine item:selectedItems){
                    // The entry is looked up again by name and type, so the setting gets the id
                    // held in the store rather than the one in the backup. For example, a type 1
                    // entry stored as id 9 sets spacing to 9. Entries that aren't found are
                    // skipped.
                    item=historyStore.getSyncStore().findEntry(item.getName(),item.getType());
                    if(item==null){
                        continue;
                    }
                    if(item.getType()==1){
                        readerSettings.setSpacing(item.getId());
                    } else if (item.getType()==2){
                        readerSettings.setOpacity(item.getId());
                    }
                }
            }

            // The result reflects saveAll only: an empty array returns false, and selections
            // applied by the loop don't change it.
            return result;
        }catch (Exception e){
            Timber.w(e);
        }
        return false;

    }

    @Override
    public String getKey() {
        return "kvdata";
    }
}
