/*
 * Shows a pull-to-refresh list that merges two server lists for the current token: confirmed
 * account relations and recommended accounts. Each refresh clears the shared dataInfo and sends
 * both requests. A per-refresh HttpCallBack counts their completions and chooses between the empty
 * view and the list only after both have reported. Recommended rows can be swiped to delete, or
 * tapped to confirm binding through a dialog; other rows open a detail screen. Each successful
 * change sets isRefresh, so leaving the screen reports RESULT_OK to the caller.
 */
package com.renvovel.knarfytrebil.player.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.ErrorViewActivity;
import com.renvovel.knarfytrebil.player.base.adapter.CommonAdapter;
import com.renvovel.knarfytrebil.player.base.adapter.ViewHolder;
import com.renvovel.knarfytrebil.player.dialog.AccountRelevanceDialog;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.BindedAccountInfo;
import com.renvovel.knarfytrebil.player.module.BindedAccountModule;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.guanaj.easyswipemenulibrary.EasySwipeMenuLayout;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 已绑定账号
 * @className BindedAccountActivity
 */
public class BindedAccountActivity extends ErrorViewActivity {

    //控件
    private RecyclerView recyclerView;
    private SmartRefreshLayout smartRefreshLayout;
    private CommonAdapter<BindedAccountInfo> accountAdapter;
    private CustomWaitDialog waitDialog;
    private AccountRelevanceDialog accountRelevanceDialog;

    /**
     * Set after a successful bind, a successful removal, or a child screen returning RESULT_OK;
     * read only in onBackPressed.
     */
    private boolean isRefresh;

    //数据
    private List<BindedAccountInfo> dataInfo = new ArrayList<>();;

    // Calls onComplete once both relation requests have finished
    abstract class HttpCallBack{
        /**
         * getRelation creates a new HttpCallBack for every refresh, so this count starts at zero
         * each time and onComplete runs on exactly the second call.
         */
        int number = 0;
        public void requestComplete(){
            number++;
            if(number == 2){
                onComplete();
            }
        }
        abstract void onComplete();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "已绑定账号";
        setContentView(R.layout.activity_binded_account);
        initView();
        // autoRefresh fires this listener, so the first load and every later reload go through
        // getRelation.
        smartRefreshLayout.setOnRefreshListener(refreshLayout -> getRelation());
        smartRefreshLayout.autoRefresh();

        waitDialog = new CustomWaitDialog(this);
    }


    private void initView() {
        smartRefreshLayout = findViewById(R.id.smartRefreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        findViewById(R.id.backImage).setOnClickListener(v -> onBackPressed());
        View btn_add_bind = findViewById(R.id.btn_add_bind);
        // The add button is offered only when the stored role choice is "1"; INVISIBLE keeps its
        // space in the layout. Request code 2 leads onActivityResult to reload the list.
        if("1".equals(FileUtils.getRoleChoose())){
            btn_add_bind.setVisibility(View.VISIBLE);
            btn_add_bind.setOnClickListener(v -> startActivityForResult(new Intent(this, AddBindedAccountActivity.class),2));
        }else{
            btn_add_bind.setVisibility(View.INVISIBLE);
        }

        accountAdapter = new CommonAdapter<BindedAccountInfo>(this,R.layout.item_binded_account,dataInfo) {
            @Override
            protected void convert(ViewHolder holder, BindedAccountInfo info, int position,List payloads) {
                // The relation text is appended directly after the username, with no separator.
                holder.setText(R.id.accountName,info.getUsername()+info.getRelation());
                holder.setText(R.id.schoolName,info.getSchoolName());
                // Recommended rows hide the arrow, show the unbind label, and alone allow a left
                // swipe that reveals cancel and delete.
                if(info.isRecommend()){
                    holder.setVisibility(R.id.arrow,View.GONE);
                    holder.setVisibility(R.id.tv_unbind,View.VISIBLE);
                }else{
                    holder.setVisibility(R.id.arrow,View.VISIBLE);
                    holder.setVisibility(R.id.tv_unbind,View.INVISIBLE);
                }
                EasySwipeMenuLayout easySwipeMenuLayout = (EasySwipeMenuLayout) holder.getView(R.id.easySwipeMenuLayout);
                easySwipeMenuLayout.setCanLeftSwipe(info.isRecommend());
                holder.getView(R.id.tv_cancel).setOnClickListener(view -> easySwipeMenuLayout.resetStatus());
                // The position is captured when the row is bound. Every change to dataInfo is
                // followed by notifyDataSetChanged, which rebinds the rows so the captured
                // positions match the list again.
                holder.getView(R.id.tv_delete).setOnClickListener(view -> deleteAccount(position));
                holder.getView(R.id.convertView).setOnClickListener(view -> onItemClick(position));
            }
        };

        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);

        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.collect_item_divider));
        recyclerView.addItemDecoration(divider);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(accountAdapter);
    }


    /**
     * Non-recommended rows open UnBindedAccountActivity with request code 1 and the info
     * serialized under "data". Recommended rows open a dialog whose click binds by passportId.
     */
    public void onItemClick(int position) {
        BindedAccountInfo info = dataInfo.get(position);
        if(!info.isRecommend()){
            Intent intent = new Intent(this,UnBindedAccountActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data",info);
            intent.putExtras(bundle);
            startActivityForResult(intent,1);
        }else{
            accountRelevanceDialog = new AccountRelevanceDialog();
            accountRelevanceDialog.setName(info.getUsername());
            accountRelevanceDialog.setOnClickListener(v -> recommendBinding(info.getPassportId()));
            accountRelevanceDialog.show(getSupportFragmentManager());
        }
    }

    private void getRelation(){
        // Clearing and notifying first removes the old rows at once, so their stale positions
        // cannot be clicked during the reload.
        dataInfo.clear();
        accountAdapter.notifyDataSetChanged();
        HttpCallBack httpCallBack = new HttpCallBack() {
            @Override
            void onComplete() {
                // A size of zero after both requests means neither added anything, whether the
                // server returned no data or a non-zero code.
                if(dataInfo.size() == 0){
                    showNetErrorView(smartRefreshLayout,"暂无数据");
                }else{
                    showReplacedView();
                    accountAdapter.notifyDataSetChanged();
                }
                smartRefreshLayout.finishRefresh();
            }
        };

        // Both requests fill the same dataInfo, which was cleared above. The adapter is notified of
        // each change; the empty or list view is chosen in onComplete, after both have reported.
        getAccoutRelation(httpCallBack);
        getRecommendRelation(httpCallBack);
    }

    private void getAccoutRelation(HttpCallBack httpCallBack){
        // On code 0, confirmed relations are appended to the end of dataInfo.
        HttpUtil.http("https://api.example/client2/v3/user/accout-relation-get?access-token="+FileUtils.getToken(),null,new ResHandler<BindedAccountModule>(){
            @Override
            public void success(BindedAccountModule module) {
                if(module.getCode() == 0){
                    dataInfo.addAll(module.getData());
                    accountAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void complete() {
                httpCallBack.requestComplete();
            }
        });
    }

    private void getRecommendRelation(HttpCallBack httpCallBack){
        HttpUtil.httpGet("https://api.example/client2/v2/usercenter/recommend-list-get?access-token="+FileUtils.getToken(),null,new ResHandler<BindedAccountModule>(){
            @Override
            public void success(BindedAccountModule module) {
                if(module.getCode() == 0 && module.getData()!=null){
                    // Each recommended item is flagged and inserted at index 0, so recommendations
                    // come before confirmed rows but in reverse server order. With server list
                    // [A,B] and confirmed [X], the result is [B,A,X] in either completion order:
                    // [B,A] followed by an append of X, or [X] followed by inserting A and then B
                    // in front.
                    for(BindedAccountInfo info :module.getData()){
                        info.setRecommend(true);
                        dataInfo.add(0,info);
                    }
                    accountAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void complete() {
                httpCallBack.requestComplete();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from the unbind screen (code 1) closes this screen as well, passing
        // RESULT_OK upward through onBackPressed. From the add screen (code 2) it reloads the list
        // instead.
        if(resultCode == RESULT_OK){
            isRefresh = true;
            if(requestCode == 1){
                onBackPressed();
            }else{
                smartRefreshLayout.autoRefresh();
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void deleteAccount(int position){
        waitDialog.show();
        // The passportId is read from the tapped position. On success the same position is removed
        // locally instead of reloading both lists.
        HttpUtil.http("https://api.example/client2/v2/usercenter/recommend-remove?access-token="+FileUtils.getToken()+"&passportId="+dataInfo.get(position).getPassportId(),null,new ResHandler<HttpCommonModule>(){
            @Override
            public void success(HttpCommonModule module) {
                if(module.getCode() ==0){
                    isRefresh = true;
                    dataInfo.remove(position);
                    accountAdapter.notifyDataSetChanged();
                }else{
                    // A non-zero code leaves the list unchanged and shows the server message.
                    ViewUtils.showMiddleToast(module.getMsg());
                }
            }

            @Override
            public void complete() {
                // The wait dialog is closed from complete rather than from success, so the
                // non-zero code branch does not leave it open.
                waitDialog.dismiss();
            }
        });

    }


    @Override
    public void onBackPressed() {
        // The caller receives RESULT_OK only when something changed here; otherwise finish returns
        // the default result.
        if(isRefresh){
            setResult(RESULT_OK);
        }
        finish();
    }

    private void recommendBinding(String passportId){
        waitDialog.show();
        // The dialog confirms a recommended account by its passportId, with the token and id sent
        // as query parameters.
        HttpUtil.http("https://api.example/client2/v2/usercenter/recommend-binding?access-token="+FileUtils.getToken()+"&passportId="+passportId,null,new ResHandler<HttpCommonModule>(){
            @Override
            public void success(HttpCommonModule module) {
                if(module.getCode() == 0){
                    isRefresh = true;
                    // After a binding the recommended item must become a confirmed relation, so
                    // both lists are reloaded rather than editing the row locally.
                    smartRefreshLayout.autoRefresh();
                }else{
                    ViewUtils.showMiddleToast(module.getMsg());
                }
            }

            @Override
            public void complete() {
                waitDialog.dismiss();
            }
        });
    }
}
