/*
 * Runs the first-launch walkthrough: a first screen whose continue button reveals a three-page
 * ViewPager, whose pages the inner SlidePagerAdapter builds from the NotificationData list that
 * createSlides fills. Each page's next button carries its position as a view tag and calls
 * handleNextClick, which moves forward or, on the last page, asks for the SMS permissions. Either
 * the already-granted path or onRequestPermissionsResult then marks the tutorial read and calls
 * openNextScreen, which starts the next activity in a cleared task and finishes this one. The
 * status bar color is reset on page changes and on continue, and onResume records the
 * accessibility state and moves page 1 on to page 2.
 */
package com.talvivo.gloantivirus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.vivchar.viewpagerindicator.ViewPagerIndicator;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.DeviceUtils;
import com.systweak.androidantimalware.NotificationData;
import android.support.v4.view.PagerAdapter;
import android.support.v4.app.ActivityCompat;
import com.systweak.androidantimalware.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class Tutorial extends AppCompatActivity {
    /**
     * Filled by Tutorial_ViewBinding when ButterKnife.bind runs in onCreate; clicks on this button
     * are routed to btnContinue().
     */
    @BindView(R.id.btn_continue)
    Button btnContinue;
    /**
     * This and tutorial_first_screen are swapped by btnContinue: the pager container becomes
     * visible and the first screen is removed from layout.
     */
    @BindView(R.id.viewpager_layout)
    FrameLayout viewpager_layout;
    @BindView(R.id.tutorial_first_screen)
    LinearLayout tutorial_first_screen;
    @BindView(R.id.view_pager)
    ViewPager view_pager;
    @BindView(R.id.view_pager_indicator)
    ViewPagerIndicator view_pager_indicator;

    /**
     * The adapter keeps this same list reference, so its size is the pager's page count and its
     * order is the page order.
     */
    private List<NotificationData> slides = new ArrayList<>();
    private final String TAG = "Tutorial";

    /**
     * Attached through the indicator rather than the pager. On each page selection it refreshes
     * the status bar, then builds a rotate set and a scale set and starts them.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            updateStatusBar(position);

            RotateAnimation rotateAnimation = new RotateAnimation(0, 180);
            ScaleAnimation scaleAnimation = new ScaleAnimation(0, 0, 1, 1);

            // With false, each child animation keeps its own interpolator instead of sharing one
            // from the set.
            AnimationSet animation = new AnimationSet(false);
            animation.addAnimation(rotateAnimation);
            animation.addAnimation(scaleAnimation);

            animation.start();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * The list is cleared first, so repeated calls yield exactly three slides instead of appending
     * more. Slide order must match the position cases in SlidePagerAdapter.instantiateItem and the
     * position == 2 check in handleNextClick. The backgroundColor field carries the page background color
     * that the adapter applies.
     */
    private List<NotificationData> createSlides() {
        slides.clear();

        NotificationData slide1 = new NotificationData();
        slide1.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        slide1.setIcon(R.mipmap.staysecure_on_the_go_image);
        // The adapter reads only title, icon and background color from a slide; the on-page
        // description text comes from string resources picked by position in instantiateItem.
        slide1.setText("&#8226; <b>Protects your device against mobile threats </b></li><br></br><br></br>&#8226; <b>Scan malicious files, links and .apk</b></li><br></br><br></br>&#8226; <b>Real-Time protection</b></li><br></br>");
        slide1.setTitle(getResources().getString(R.string.app_name));
        slide1.setStatusBarColor(getResources().getColor(R.color.statusbar_stay_secure_page));
        slides.add(slide1);

        NotificationData slide2 = new NotificationData();
        slide2.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        slide2.setIcon(R.mipmap.preserve_your_privacy_image);
        slide2.setText(getResources().getString(R.string.privacy_description));
        slide2.setTitle(getResources().getString(R.string.privacy));
        slide2.setStatusBarColor(getResources().getColor(R.color.statusbar_preserve_your_privacy));
        slides.add(slide2);

        NotificationData slide3 = new NotificationData();
        slide3.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        slide3.setIcon(R.mipmap.practice_secure_texts_image);
        slide3.setText("&#8226; <b>Malicious link detected in SMS</b></li><br></br><br></br>&#8226; <b>Detects apparently invasive text messages with malicious link  </b></li><br></br><br></br>");
        slide3.setTitle(getResources().getString(R.string.practice_secure_text));
        slide3.setStatusBarColor(getResources().getColor(R.color.statusbar_practice_secure_texts));
        slides.add(slide3);

        return (slides);
    }

    @OnClick(R.id.btn_continue)
    void btnContinue() {
        // The view swap happens only when AppHelper.throttleAllows() returns true; otherwise the
        // click does nothing.
        if (AppHelper.throttleAllows()) {
            viewpager_layout.setVisibility(View.VISIBLE);
            tutorial_first_screen.setVisibility(View.GONE);
            // The pager opens on page 0, so the status bar is set for that page.
            updateStatusBar(0);
        }
    }

    /**
     * The position argument is not read: on Lollipop and later the bar becomes colorPrimaryDark
     * for every page, replacing the background color onCreate set for the first screen.
     */
    void updateStatusBar(int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    void setPage(int position) {
        view_pager.setCurrentItem(position);
    }

    /**
     * Pages advance one at a time: 0 goes to 1 and 1 goes to 2 through the else branch. Page 2
     * ends the tutorial, but only if both SMS permissions are already granted.
     */
    void handleNextClick(int position) {
        if (position == 0) {
            setPage(position + 1);
        } else if (position == 2) {
            // Returns true only when nothing had to be requested. Otherwise a permission dialog is
            // shown with request code 145, and the flow continues in onRequestPermissionsResult,
            // which also marks the tutorial read and opens the next screen.
            if (UILApplication.getInstance().checkAndRequestPermissions(Tutorial.this, 145, android.Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)) {
                PreferenceStore.setTutorialRead(true);
                openNextScreen();
                setPage(position + 1);
            }
        } else {
            setPage(position + 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // The first screen gets the background color; updateStatusBar switches it to
        // colorPrimaryDark once the pager is shown.
        if (DeviceUtils.isLollipopOrLater()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.background));
        }

        ButterKnife.bind(this);

        view_pager_indicator = findViewById(R.id.view_pager_indicator);

        view_pager = findViewById(R.id.view_pager);
        // createSlides runs here, so the slides list is filled before the adapter reads its size.
        SlidePagerAdapter slidePagerAdapter = new SlidePagerAdapter(this, createSlides());
        view_pager.setAdapter(slidePagerAdapter);

        // setupWithViewPager must come after setAdapter so the indicator sees the page count.
        view_pager_indicator.setupWithViewPager(view_pager);

        //Also you can attach your listener
        view_pager_indicator.addOnPageChangeListener(pageChangeListener);

        // This covers a layout where the pager container is already visible, since btnContinue
        // would then never set the status bar.
        if (viewpager_layout.getVisibility() == View.VISIBLE)
            updateStatusBar(0);

        // setOnPageChangeListener keeps a single listener and replaces any earlier one set the
        // same way; the listener attached through the indicator is separate.
        view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateStatusBar(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 145, the code handleNextClick uses for the SMS request, is handled here; other
        // codes go to the superclass.
        switch (requestCode) {
            case 145: {
                // Scan links is enabled only when every requested permission was granted; an empty
                // result array counts as not granted.
                if (UILApplication.getInstance().allGranted(grantResults)) {
                    PreferenceStore.setScanLinks(true);
                } else {
                    // shouldShowRequestPermissionRationale returns false after the user picks
                    // "don't ask again", so the denial is stored only while the user can still be
                    // asked. When both are false, the app settings screen is opened.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS))
                        PreferenceStore.setScanLinks(false);
                    else {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The "package:" URI points the details screen at this app.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                        PreferenceStore.setScanLinks(false);
                    }
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // This runs after the switch for any request code, so every permission result ends the
        // tutorial, whatever the grant outcome.
        PreferenceStore.setTutorialRead(true);
        openNextScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored safe-browse flag follows the current accessibility state each time the
        // activity returns to the foreground.
        PreferenceStore.setSafeBrowse(AppHelper.isAccessibilityEnabled(this));

        // When the user returns while on page 1, the pager advances to page 2.
        if (view_pager != null & view_pager.getCurrentItem() == 1) {
            setPage(view_pager.getCurrentItem() + 1);
        }
    }

    void openNextScreen() {
        Intent intent;
        // A user who has not accepted the EULA is sent to the privacy policy screen before the
        // main tabs.
        if (PreferenceStore.isEulaAccepted()) {
            intent = new Intent(Tutorial.this, TabsFragment.class);
        } else {
            intent = new Intent(Tutorial.this, PrivacyPolicy.class);
        }

        // CLEAR_TASK with NEW_TASK empties the task before starting the target, so Back cannot
        // return to the tutorial; finish() also ends this instance.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Builds one view per page from the shared slides list. Each inflated view serves as its own
     * page key, which isViewFromObject and destroyItem rely on.
     */
    class SlidePagerAdapter extends PagerAdapter {

        private Context context;
        private LayoutInflater inflater;
        private List<NotificationData> slides;

        /**
         * The list is stored, not copied, so the list Tutorial fills is the one the adapter reads.
         */
        SlidePagerAdapter(Context context, List<NotificationData> slides) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.slides = slides;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object here is the view that instantiateItem returned, so it can be removed
            // directly.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // This is true only for the view that instantiateItem returned for that page.
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is the page index as text, for example "0" for the first page.
            return String.valueOf(position);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // With a null root the view is not attached yet; container.addView below attaches it.
            View view = inflater.inflate(R.layout.toturial_pager_item, null);

            TextView title = view.findViewById(R.id.title);
            TextView description1 = view.findViewById(R.id.description1);
            TextView description2 = view.findViewById(R.id.description2);
            TextView description3 = view.findViewById(R.id.description3);
            TextView description4 = view.findViewById(R.id.description4);
            TextView dot1 = view.findViewById(R.id.dot1);
            RelativeLayout layout = view.findViewById(R.id.main_realative_layout);
            LinearLayout text_layout1 = view.findViewById(R.id.text_layout1);
            LinearLayout text_layout2 = view.findViewById(R.id.text_layout2);
            LinearLayout text_layout3 = view.findViewById(R.id.text_layout3);
            LinearLayout text_layout4 = view.findViewById(R.id.text_layout4);
            Button btn_next = view.findViewById(R.id.btn_next);
            ImageView imageView = view.findViewById(R.id.protect_img);

            // Positions are 0 to getCount() - 1, so this lookup stays within the list.
            NotificationData slide = slides.get(position);
            title.setText(slide.getTitle());
            layout.setBackgroundColor(slide.getBackgroundColor());
            imageView.setImageResource(slide.getIcon());

            // Per-page content: page 0 shows four left-aligned lines, page 1 shows one line, page
            // 2 shows two lines and relabels the button. Any later position keeps the layout
            // defaults.
            switch (position) {
                case 0:
                    description1.setGravity(Gravity.LEFT);
                    description2.setGravity(Gravity.LEFT);
                    description3.setGravity(Gravity.LEFT);
                    description4.setGravity(Gravity.LEFT);
                    text_layout1.setVisibility(View.VISIBLE);
                    text_layout2.setVisibility(View.VISIBLE);
                    text_layout3.setVisibility(View.VISIBLE);
                    text_layout4.setVisibility(View.VISIBLE);
                    description1.setText(getResources().getString(R.string.tutorial_page1_first_str));
                    description2.setText(getResources().getString(R.string.tutorail_page1_second_str));
                    description3.setText(getResources().getString(R.string.tutorail_page1_third_str));
                    description4.setText(getResources().getString(R.string.schedule_automated_scan));
                    break;

                case 1:
                    text_layout1.setVisibility(View.VISIBLE);
                    // Page 1 has a single paragraph, so its bullet marker is hidden.
                    dot1.setVisibility(View.GONE);
                    text_layout2.setVisibility(View.GONE);
                    text_layout3.setVisibility(View.GONE);
                    text_layout4.setVisibility(View.GONE);
                    description1.setText(getResources().getString(R.string.privacy_description));
                    break;

                case 2:
                    text_layout1.setVisibility(View.VISIBLE);
                    text_layout2.setVisibility(View.VISIBLE);
                    text_layout3.setVisibility(View.GONE);
                    text_layout4.setVisibility(View.GONE);
                    description1.setGravity(Gravity.LEFT);
                    description2.setGravity(Gravity.LEFT);
                    description1.setText(getResources().getString(R.string.tutorail_page3_first_str));
                    description2.setText(getResources().getString(R.string.tutorail_page3_second_str));
                    // On the last page the button text changes, since handleNextClick treats
                    // position 2 as the end.
                    btn_next.setText(getResources().getString(R.string.letsgo));
                    break;

                default:
                    break;
            }

            // The click listener reads the page index from this tag instead of capturing it, so
            // one listener body serves every page.
            btn_next.setTag(position);
            btn_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    handleNextClick(position);
                }
            });

            // The adapter must add the page to the container itself before returning it.
            container.addView(view);

            return (view);
        }
    }
}
