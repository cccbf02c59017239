/*
 * Lets the user pick one of nine languages and, on confirm, saves it and restarts MainActivity in
 * a new task. Four parallel arrays share one index: row ids, text ids, check-image ids and
 * language codes, so entry i of each belongs to the same language. The constructor finds the index
 * of the current language, and setSelectedIdx then highlights that row and keeps selectedIdx and
 * selectedLanguage in step.
 */
package com.evteza.lights.component.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evteza.libs.Settings;
import com.evteza.lights.R;
import com.evteza.lights.activity.MainActivity;

public class LanguageDialog extends XinDialog {

    Button btn_confirm;
    ImageView img_close;
    RadioGroup radioGroup;
    int[] languageIds,tvIds,imgIds;
    String[] languageNames;
    int selectedIdx=0;
    String selectedLanguage="";
    public LanguageDialog(Context context, DialogInfo info) {
        super(context, R.layout.dialog_language, info);

        languageIds = new int[]{R.id.language_de,R.id.language_en,R.id.language_es
        ,R.id.language_fr,R.id.language_ja,R.id.language_ko,R.id.language_po,R.id.language_zh,R.id.language_ru};
        tvIds = new int[]{R.id.tv_de,R.id.tv_en,R.id.tv_es,R.id.tv_fr,R.id.tv_ja,R.id.tv_ko,R.id.tv_po,R.id.tv_zh,R.id.tv_ru};
        imgIds = new int[]{R.id.img_de,R.id.img_en,R.id.img_es,R.id.img_fr,R.id.img_ja,R.id.img_ko,R.id.img_po,R.id.img_zh,R.id.img_ru};
        languageNames=new String[]{"de","en","es","fr","ja","ko","pt","zh","ru"};
        selectedLanguage =Settings.get().getLang();
        if(selectedLanguage.isEmpty())
            selectedLanguage =  getResources().getConfiguration().locale.getLanguage(); // Android L 以前获取方法
        // If the language is not in languageNames, selectedIdx stays 0. For example, a system
        // language "it" leaves index 0, and setSelectedIdx then rewrites selectedLanguage to "de",
        // so confirming without a tap saves "de".
        for(int i=0;i<languageNames.length;i++){
            if(languageNames[i].equals(selectedLanguage)){
                selectedIdx=i;
                break;
            }
        }

        // This must follow the array setup above, since setSelectedIdx reads all four arrays.
        initialView(info);

    }

    private void initialView(DialogInfo info) {
        img_close = (ImageView) findViewById(R.id.img_close);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        img_close.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);

        for(int i=0;i<languageIds.length;i++){
            findViewById(languageIds[i]).setOnClickListener(this);
        }

        setSelectedIdx(selectedIdx);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_close:
                ((Activity) getContext()).finish();
                break;
            case R.id.btn_confirm://重启
                Settings.get().setLang(selectedLanguage);
                Intent intent = new Intent(getContext(), MainActivity.class);
                // NEW_TASK together with CLEAR_TASK removes the task's existing activities, so
                // MainActivity starts as the only one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                getContext().startActivity(intent);
                ((Activity) getContext()).finish();
                break;
            case R.id.language_de:
            case R.id.language_en:
            case R.id.language_es:
            case R.id.language_fr:
            case R.id.language_ja:
            case R.id.language_ko:
            case R.id.language_po:
            case R.id.language_zh:
            case R.id.language_ru:
                selectLanguage(v.getId());
                break;
        }

    }

    /**
     * idx must be 0 to 8. Every row is first reset to white text with its image hidden, then only
     * row idx gets the visible image and the highlight color.
     */
    public void setSelectedIdx(int idx){
        for(int i=0;i<languageIds.length;i++){
            findViewById(imgIds[i]).setVisibility(View.GONE);
            ((TextView)findViewById(tvIds[i])).setTextColor(Color.parseColor("#FFFFFF"));
        }

        findViewById(imgIds[idx]).setVisibility(View.VISIBLE);
        ((TextView)findViewById(tvIds[idx])).setTextColor(Color.parseColor("#F9C406"));

        selectedIdx=idx;
        selectedLanguage=languageNames[idx];
    }

    /**
     * A view id not found in languageIds falls back to index 0.
     */
    public void selectLanguage(int vId){
        int cIdx=0;
        for(int i=0;i<languageIds.length;i++){
            if(vId==languageIds[i]){
                cIdx=i;
                break;
            }
        }
        setSelectedIdx(cIdx);
    }
}
