/*
 * Shows a four-row summary of invitation rewards, one row per disciple generation, built entirely
 * from sixteen strings passed in through the launching Intent. onCreate copies every extra into a
 * field and only then calls initViews, which formats those fields into each row's labels. Each row
 * is a separate container holding the same child ids, so every label is looked up inside its own
 * container. The back bar finishes the activity, and onResume/onPause forward the lifecycle to
 * MobclickAgent.
 */
package com.evnelio.moneyjar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * Read-only screen: the values are shown exactly as received and are never parsed, validated or
 * sent anywhere.
 */
public class InvitingAwardsActivity extends Activity implements View.OnClickListener {

    /**
     * Holds this activity itself, assigned in onCreate and used for drawable and string resource
     * lookups in initViews.
     */
    private Context context;

    /**
     * Per-generation counts from extras one_num to four_num; they stay as text, so whatever the
     * launcher sends is displayed unchanged, and a missing extra leaves the field null.
     */
    private String oneNum;
    private String twoNum;
    private String threeNum;
    private String fourNum;
    /**
     * Per-generation apprenticeship counts from the *_apprenticeship_num extras, shown through the
     * number_of_apprenticeship format.
     */
    private String oneApprenticeshipNum;
    private String twoApprenticeshipNum;
    private String threeApprenticeshipNum;
    private String fourApprenticeshipNum;
    /**
     * Per-generation reward values from the *_apprenticeship_reward extras, shown through the
     * number_of_getreward format.
     */
    private String oneApprenticeshipReward;
    private String twoApprenticeshipReward;
    private String threeApprenticeshipReward;
    private String fourApprenticeshipReward;
    /**
     * Per-generation gold totals from the *_gold_num extras, shown in each row's explain label.
     */
    private String oneGoldNum;
    private  String twoGoldNum;
    private String threeGoldNum;
    private String fourGoldNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated here before initViews, because every findViewById there
        // depends on it.
        setContentView(R.layout.activity_inviting_awards);
        context = this;

        // Every field must be read before initViews runs, since initViews only formats what is
        // already stored.
        Intent intent = getIntent();

        oneNum =   intent.getStringExtra("one_num");
        twoNum =  intent.getStringExtra("two_num");
        threeNum =  intent.getStringExtra("three_num") ;
        fourNum =   intent.getStringExtra("four_num");
        oneApprenticeshipNum = intent.getStringExtra("one_apprenticeship_num") ;
        twoApprenticeshipNum = intent.getStringExtra("two_apprenticeship_num") ;
        threeApprenticeshipNum =  intent.getStringExtra("three_apprenticeship_num") ;
        fourApprenticeshipNum =   intent.getStringExtra("four_apprenticeship_num");
        oneApprenticeshipReward = intent.getStringExtra("one_apprenticeship_reward") ;
        twoApprenticeshipReward = intent.getStringExtra("two_apprenticeship_reward") ;
        threeApprenticeshipReward =  intent.getStringExtra("three_apprenticeship_reward") ;
        fourApprenticeshipReward =   intent.getStringExtra("four_apprenticeship_reward");
        oneGoldNum = intent.getStringExtra("one_gold_num") ;
        twoGoldNum = intent.getStringExtra("two_gold_num") ;
        threeGoldNum =  intent.getStringExtra("three_gold_num") ;
        fourGoldNum =   intent.getStringExtra("four_gold_num");


        // Only the first generation's count and gold values are logged, as a quick check that the
        // launcher supplied extras.
        Log.i("InvitingAwardsActivity","one_num -------------  "+oneNum);
        Log.i("InvitingAwardsActivity","one_gold_num -------------  "+oneGoldNum);
        // Runs last so the fields above are already filled when the labels are formatted.
        initViews();
    }


    private void initViews() {
        // The shared title bar: its back area is the only view wired to onClick.
        RelativeLayout back = (RelativeLayout) findViewById(R.id.public_back);
        TextView titleView = (TextView) findViewById(R.id.title_view);
        titleView.setText(R.string.inviting_awards);
        back.setOnClickListener(this);

        //第一代弟子
        RelativeLayout inviting_awards_1 = (RelativeLayout) findViewById(R.id.inviting_awards1);
        // Searched inside inviting_awards1 rather than the activity root, because all four rows
        // reuse head_portrait and the other child ids, and a root lookup would return the first
        // match in the hierarchy.
        ImageView head_portrait_1 = (ImageView) inviting_awards_1.findViewById(R.id.head_portrait);
        head_portrait_1.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.disciple_one_pic));
        TextView Generation_1 = (TextView) inviting_awards_1.findViewById(R.id.inviting_awards_title);
        Generation_1.setText("一代弟子");
        TextView inviting_awards_explain1 = (TextView) inviting_awards_1.findViewById(R.id.inviting_awards_explain);
        final TextView personNumber1 = (TextView) inviting_awards_1.findViewById(R.id.inviting_awards_person);
        final TextView apprenticeship1 = (TextView) inviting_awards_1.findViewById(R.id.inviting_awards_apprenticeship);
        final TextView getReward1 = (TextView) inviting_awards_1.findViewById(R.id.inviting_awards_reward);

        //第二代弟子
        RelativeLayout inviting_awards_2 = (RelativeLayout) findViewById(R.id.inviting_awards2);
        // Same lookups as row one, scoped to inviting_awards2 with its own portrait and title.
        ImageView head_portrait_2 = (ImageView) inviting_awards_2.findViewById(R.id.head_portrait);
        head_portrait_2.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.disciple_two_pic));
        TextView Generation_2 = (TextView) inviting_awards_2.findViewById(R.id.inviting_awards_title);
        Generation_2.setText("二代弟子");
        TextView inviting_awards_explain2 = (TextView) inviting_awards_2.findViewById(R.id.inviting_awards_explain);
        final TextView personNumber2 = (TextView) inviting_awards_2.findViewById(R.id.inviting_awards_person);
        final TextView apprenticeship2 = (TextView) inviting_awards_2.findViewById(R.id.inviting_awards_apprenticeship);
        final TextView getReward2 = (TextView) inviting_awards_2.findViewById(R.id.inviting_awards_reward);

        //第三代弟子
        RelativeLayout inviting_awards_3 = (RelativeLayout) findViewById(R.id.inviting_awards3);
        // Same lookups scoped to inviting_awards3.
        ImageView head_portrait_3 = (ImageView) inviting_awards_3.findViewById(R.id.head_portrait);
        head_portrait_3.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.disciple_three_pic));
        TextView Generation_3= (TextView) inviting_awards_3.findViewById(R.id.inviting_awards_title);
        Generation_3.setText("三代弟子");
        TextView inviting_awards_explain3 = (TextView) inviting_awards_3.findViewById(R.id.inviting_awards_explain);
        final TextView personNumber3 = (TextView) inviting_awards_3.findViewById(R.id.inviting_awards_person);
        final TextView apprenticeship3 = (TextView) inviting_awards_3.findViewById(R.id.inviting_awards_apprenticeship);
        final TextView getReward3 = (TextView) inviting_awards_3.findViewById(R.id.inviting_awards_reward);

        //第四代弟子
        RelativeLayout inviting_awards_4 = (RelativeLayout) findViewById(R.id.inviting_awards4);
        // Same lookups scoped to inviting_awards4.
        ImageView head_portrait_4 = (ImageView) inviting_awards_4.findViewById(R.id.head_portrait);
        head_portrait_4.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.disciple_three_pic));
        TextView Generation_4 = (TextView) inviting_awards_4.findViewById(R.id.inviting_awards_title);
        Generation_4.setText("四代弟子");
        TextView inviting_awards_explain4 = (TextView) inviting_awards_4.findViewById(R.id.inviting_awards_explain);
        final TextView personNumber4= (TextView) inviting_awards_4.findViewById(R.id.inviting_awards_person);
        final TextView apprenticeship4 = (TextView) inviting_awards_4.findViewById(R.id.inviting_awards_apprenticeship);
        final TextView getReward4 = (TextView) inviting_awards_4.findViewById(R.id.inviting_awards_reward);

        // Each explain label formats one shared resource with a single argument; for example, if
        // one_gold_num arrived as "120", that text takes the place of the format's one placeholder
        // in row one.
        inviting_awards_explain1.setText(String.format(context.getResources().getString(R.string.accumulative_tribute_goldcoin),  oneGoldNum));
        inviting_awards_explain2.setText(String.format(context.getResources().getString(R.string.accumulative_tribute_goldcoin), twoGoldNum ));
        inviting_awards_explain3.setText(String.format(context.getResources().getString(R.string.accumulative_tribute_goldcoin), threeGoldNum ));
        inviting_awards_explain4.setText(String.format(context.getResources().getString(R.string.accumulative_tribute_goldcoin), fourGoldNum  ));
        // People counts use the number_of_people format, one row per generation in the same 1-to-4
        // order as the extras.
        personNumber1.setText(String.format(context.getResources().getString(R.string.number_of_people), oneNum));
        personNumber2.setText(String.format(context.getResources().getString(R.string.number_of_people),  twoNum));
        personNumber3.setText(String.format(context.getResources().getString(R.string.number_of_people),  threeNum));
        personNumber4.setText(String.format(context.getResources().getString(R.string.number_of_people),  fourNum));
        // Apprenticeship counts use the number_of_apprenticeship format.
        apprenticeship1.setText(String.format(context.getResources().getString(R.string.number_of_apprenticeship),  oneApprenticeshipNum));
        apprenticeship2.setText(String.format(context.getResources().getString(R.string.number_of_apprenticeship),  twoApprenticeshipNum));
        apprenticeship3.setText(String.format(context.getResources().getString(R.string.number_of_apprenticeship),  threeApprenticeshipNum));
        apprenticeship4.setText(String.format(context.getResources().getString(R.string.number_of_apprenticeship),  fourApprenticeshipNum));
        // Reward values use the number_of_getreward format.
        getReward1.setText(String.format(context.getResources().getString(R.string.number_of_getreward),  oneApprenticeshipReward));
        getReward2.setText(String.format(context.getResources().getString(R.string.number_of_getreward), twoApprenticeshipReward ));
        getReward3.setText(String.format(context.getResources().getString(R.string.number_of_getreward), threeApprenticeshipReward ));
        getReward4.setText(String.format(context.getResources().getString(R.string.number_of_getreward), fourApprenticeshipReward));



    }
    @Override
    public void onClick(View v) {
        // Only the back bar is registered, so any other id falls through the switch and does
        // nothing.
        switch (v.getId()) {
            case R.id.public_back:
                finish();
                break;
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        // The analytics session is started here and paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the analytics session opened in onResume.
        MobclickAgent.onPause(this);
    }
}
