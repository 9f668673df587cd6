/*
 * Drives a store owner's pages in tab 5 with Robolectric in native graphics mode, so pictures
 * really decode, measure and compare pixel by pixel. ownerStores logs the owner in, dismisses the
 * notice, replays MainTab's return to the front and opens MyStore. MyStoreAdd's child screens
 * (LocationSetting, StorePictureMgmt) are found among MainTab's recorded starts, built by hand,
 * and their results are routed back to the tab_5 child through deliver. Waits poll the UI with
 * Host.waitFor; idle sleeps and then drains the main looper.
 */
package com.solberio.allilocal.tab5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solberio.allilocal.AppRunner;
import com.solberio.allilocal.Host;
import com.solberio.allilocal.MainTab;
import com.solberio.allilocal.R;
import com.solberio.allilocal.tab1.LocationSetting;
import com.solberio.allilocal.user.Login;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.Db;

/**
 * Issue 8: a store owner's stores (tab 5 → MyHome → 내 매장 관리): the list, registering and editing a
 * store with its pictures, the premium request, and the notice shown on the owner's login.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Issue8StoreTest {
	/**
	 * Set by ownerStores; started, categories and deliver read it, so it must run first in every
	 * test.
	 */
	private MainTab main;

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@After
	public void stop() {
		Host.stopServer();
	}

	@Test
	public void ownerLoginShowsNoticeAndMyStoresListsStores() throws Exception {
		MyStore store = ownerStores();
		ListView list = (ListView) store.findViewById(R.id.storeList);
		assertEquals(3, list.getCount());
		// The cafe's row shows its address, distance and rating.
		assertTrue(texts(row(list, "카페 서현")).containsAll(java.util.Arrays.asList("분당구 서현동", "45m", "4.50")));
		assertTrue(texts(row(list, "서현 꽃집")).contains("등록 심사중"));
		// The premium badges are compared by pixels, which needs the native graphics mode.
		assertTrue(badge(row(list, "헤어 서현"), R.drawable.business_premium_list_img01));
		assertTrue(badge(row(list, "카페 서현"), R.drawable.business_premium_list_img02));
		// 서현 꽃집's default picture came through a cursor that is closed: the activity must not
		// manage it, or its restart requeries it and throws
		for (Cursor c : sh(store).getManagedCursors())
			assertFalse(c.isClosed());
		// the screen resumes (the owner back in the app) and its window, focused again, lays the
		// list out while the stand-in still holds the reloaded stores
		synchronized (Host.server.db()) {
			// The resume reloads the stores while the database monitor is held, so layoutChildren
			// runs before the reload is answered; the wait after the block checks that the list
			// comes back whole.
			new Instrumentation().callActivityOnResume(store);
			ReflectionHelpers.callInstanceMethod(list, "layoutChildren");
		}
		Host.waitFor("stores again", () -> list.getCount() == 3);

		store.findViewById(R.id.store_add_btn).performClick();
		// The add button swaps tab 5's child at once, so it is read without a wait.
		MyStoreAdd add = (MyStoreAdd) Host.tabChild(main, "tab_5");
		// In add mode the button asks for registration, the premium button is hidden and the name
		// is empty.
		assertEquals("등록 신청", text(add, R.id.store_manage_okBtn));
		assertEquals(View.GONE, add.findViewById(R.id.store_manage_premiumBtn).getVisibility());
		assertEquals("", text(add, R.id.store_edit1));

		// a row opens the paid store in edit mode: a paid store takes more than one shop picture
		main.findViewById(R.id.common_left_button).performClick();
		row(list, "헤어 서현").performClick();
		final MyStoreAdd edit = (MyStoreAdd) Host.tabChild(main, "tab_5");
		Host.waitFor("c16 loaded", () -> text(edit, R.id.store_edit1).equals("헤어 서현"));
		assertEquals("수정 신청", text(edit, R.id.store_manage_okBtn));
		assertEquals("프리미엄 매장", text(edit, R.id.store_paid_text));
		// The paid store takes both pictures. A free store refuses the second with a toast, as the
		// other tests show.
		for (int n = 0; n < 2; n++) {
			edit.findViewById(R.id.store_sub_img_btn).performClick();
			pick(160, 90);
		}
		assertEquals(2, count(edit, R.id.store_sub_image_add_layout));
	}

	@Test
	public void registerStoreSendsFormAndPicturesAndListsIt() throws Exception {
		MyStore store = ownerStores();
		store.findViewById(R.id.store_add_btn).performClick();
		MyStoreAdd add = (MyStoreAdd) Host.tabChild(main, "tab_5");
		// fill leaves out store_edit8, the address, which only address() sets.
		fill(add, "새 매장", "가능");
		address(add, "정자동");
		categories(add, "음식", true);
		add.findViewById(R.id.store_main_img_btn).performClick();
		pick(120, 120);
		add.findViewById(R.id.store_sub_img_btn).performClick();
		pick(160, 90);
		add.findViewById(R.id.store_sub_img_btn).performClick();
		// The second shop picture of a free store is refused before any picker starts.
		assertEquals("업체 소개 사진은 무료 이용시 1장까지 되며 프리미엄 서비스로 신청하셔야 5장 까지 등록 가능합니다.", ShadowToast.getTextOfLatestToast());
		// started drains MainTab's record, so null means no picker was started by the refused
		// click.
		assertNull(started(StorePictureMgmt.class));
		add.findViewById(R.id.store_intro_img_btn).performClick();
		pick(90, 160);
		add.findViewById(R.id.store_manage_chkBox).performClick();
		add.findViewById(R.id.store_manage_okBtn).performClick();
		assertEquals("매장 등록을 신청 하시겠습니까?", popup().get(1));
		ShadowDialog.getLatestDialog().findViewById(R.id.popview_btn2).performClick();
		awaitPopup("매장 등록 신청 완료");
		ShadowDialog.getLatestDialog().findViewById(R.id.popview_btn2).performClick();

		final MyStore again = (MyStore) Host.tabChild(main, "tab_5");
		// Four rows: the three stores plus the one registered.
		Host.waitFor("the new store", () -> ((ListView) again.findViewById(R.id.storeList)).getCount() == 4);
		View row = row((ListView) again.findViewById(R.id.storeList), "새 매장");
		assertTrue(texts(row).containsAll(java.util.Arrays.asList("분당구 정자동", "등록 심사중")));

		// what was sent comes back: fields, categories, and the three pictures
		row.performClick();
		final MyStoreAdd edit = (MyStoreAdd) Host.tabChild(main, "tab_5");
		// The fields, pictures and category arrive from separate answers, so all are awaited
		// together.
		Host.waitFor("pictures", () -> count(edit, R.id.store_sub_image_remove_layout) == 1 && count(edit, R.id.store_intro_image_remove_layout) == 1
				&& ((ImageView) edit.findViewById(R.id.store_main_img)).getDrawable() != null && text(edit, R.id.store_manage_category2).equals("한식"));
		assertEquals("경기도 성남시 분당구 정자동", text(edit, R.id.store_edit8));
		assertEquals("가능", text(edit, R.id.store_edit7).trim());
		assertEquals("음식", text(edit, R.id.store_manage_category1));
		Bitmap shop = ((BitmapDrawable) ((ViewGroup) edit.findViewById(R.id.store_sub_image_remove_layout)).getChildAt(0).findViewById(R.id.add_img).getBackground()).getBitmap();
		// The 160×90 shop picture comes back with the same size, so the landscape orientation
		// survives the round trip.
		assertEquals(160, shop.getWidth());
		assertEquals(90, shop.getHeight());
	}

	@Test
	public void editStoreLoadsRequestsPremiumSendsChangeAndReopensIt() throws Exception {
		MyStore store = ownerStores();
		row((ListView) store.findViewById(R.id.storeList), "카페 서현").performClick();
		MyStoreAdd edit = loaded();
		assertEquals("031-701-0008", text(edit, R.id.store_edit3));
		assertEquals("일반 매장", text(edit, R.id.store_paid_text));
		assertEquals("커피", text(edit, R.id.store_manage_category2));
		edit.findViewById(R.id.store_sub_img_btn).performClick();
		assertEquals("업체 소개 사진은 무료 이용시 1장까지 되며 프리미엄 서비스로 신청하셔야 5장 까지 등록 가능합니다.", ShadowToast.getTextOfLatestToast());

		edit.findViewById(R.id.store_manage_premiumBtn).performClick();
		awaitPopup("프리미엄 신청 완료");
		// The server's private db field is read by reflection to query the premium request table
		// directly.
		Db db = (Db) ReflectionHelpers.getField(Host.server, "db");
		assertEquals(1L, ((Number) db.value("SELECT COUNT(*) FROM premium_request WHERE c_id = ?", "c08")).longValue());
		ShadowDialog.getLatestDialog().findViewById(R.id.popview_btn2).performClick();
		row(stores(), "카페 서현").performClick();
		edit = loaded();
		// A premium request does not change the store's status, which is still shown as a regular
		// store.
		assertEquals("일반 매장", text(edit, R.id.store_paid_text));

		((EditText) edit.findViewById(R.id.store_edit3)).setText("031-999-9999");
		((ViewGroup) edit.findViewById(R.id.store_intro_image_remove_layout)).getChildAt(0).findViewById(R.id.del_img).performClick();
		edit.findViewById(R.id.store_manage_chkBox).performClick();
		edit.findViewById(R.id.store_manage_okBtn).performClick();
		assertEquals("수정 신청 안내", popup().get(0));
		ShadowDialog.getLatestDialog().findViewById(R.id.popview_btn2).performClick();
		awaitPopup("수정 신청 완료");
		ShadowDialog.getLatestDialog().findViewById(R.id.popview_btn2).performClick();
		View row = row(stores(), "카페 서현");
		assertTrue(texts(row).contains("수정 심사중"));
		row.performClick();
		edit = loaded();
		assertEquals("031-999-9999", text(edit, R.id.store_edit3));
		// Reopened, the store shows the edited phone number and no intro picture, after the
		// deletion was sent.
		assertEquals(0, count(edit, R.id.store_intro_image_remove_layout));
	}

	@Test
	public void formChecksInOrderAndServerRefusesUnknownAddress() throws Exception {
		MyStore store = ownerStores();
		store.findViewById(R.id.store_add_btn).performClick();
		MyStoreAdd add = (MyStoreAdd) Host.tabChild(main, "tab_5");
		int[] fields = { R.id.store_edit1, R.id.store_edit2, R.id.store_edit3, R.id.store_edit4, R.id.store_edit5, R.id.store_edit6, R.id.store_edit7 };
		String[] says = { "업체명을 입력해 주세요.", "대표자명을 입력해 주세요.", "연락처를 입력해 주세요.", "사업자 번호를 입력해 주세요.", "영업시간을 입력해 주세요.",
				"휴무일을 입력해 주세요.", "주차여부를 입력해 주세요." };
		// Each submit reports the first missing field in form order; that field is then filled, so
		// the next submit reaches the one after it.
		for (int i = 0; i < fields.length; i++) {
			assertEquals(says[i], submit(add));
			((EditText) add.findViewById(fields[i])).setText("값");
		}
		// The placeholder value now in the parking field is refused, because only the two allowed
		// answers pass.
		assertEquals("주차 여부는 가능, 불가능으로만 입력해 주세여.", submit(add));
		((EditText) add.findViewById(R.id.store_edit7)).setText("불가능");
		assertEquals("주소를 입력해주세요.", submit(add));
		((EditText) add.findViewById(R.id.store_edit8)).setText("부산광역시 해운대구 우동");
		assertEquals("상세 주소를 입력해주세요.", submit(add));
		((EditText) add.findViewById(R.id.store_edit9)).setText("1층");
		assertEquals("업종 구분을 선택해주세요.", submit(add));
		// Without a sub category the category check still fails.
		categories(add, "음식", false);
		assertEquals("업종 구분을 선택해주세요.", submit(add));
		categories(add, "음식", true);
		assertEquals("이용약관 및 개인정보사용 동의를 체크해 주세요.", submit(add));
		add.findViewById(R.id.store_manage_chkBox).performClick();
		add.findViewById(R.id.store_sub_img_btn).performClick();
		// A portrait 90×160 picture is refused as a shop picture and nothing is added.
		pick(90, 160);
		assertEquals("가로로 촬영된 사진만 첨부가능합니다", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(add, R.id.store_sub_image_add_layout));

		add.findViewById(R.id.store_manage_okBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.popview_btn2).performClick();
		// The form passes its local checks, but the server does not know the address and refuses
		// it; the add screen stays up.
		Host.waitFor("refused", () -> "주소가 정확치 않습니다. 다시 한번 확인 부탁드립니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(add, Host.tabChild(main, "tab_5"));
	}

	// ---- the owner's way in, as the program joins the screens

	/** From the start: tab 5's login button, the owner's login and its notice, then MyHome's 내 매장 관리. */
	private MyStore ownerStores() throws Exception {
		main = Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		main.getTabHost().setCurrentTab(4);
		Host.waitFor("tab 5", () -> Host.tabChild(main, "tab_5") instanceof MyHome);
		main.findViewById(R.id.common_right_button).performClick();
		// Login is found among the starts MainTab recorded and built from its intent.
		final Login login = Robolectric.buildActivity(Login.class, started(Login.class).intent).setup().get();
		((EditText) login.findViewById(R.id.edit_login_id)).setText("owner@example.com");
		((EditText) login.findViewById(R.id.edit_login_passwd)).setText("owner1234");
		login.findViewById(R.id.next).performClick();
		Host.waitFor("login", () -> login.isFinishing());
		// popup type 0: the business-member notice with only its 확인 button
		assertEquals("사업자 회원 안내", popup().get(0));
		// This popup has only one button: the first is hidden.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.popview_btn1).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.popview_btn2).performClick();
		// Login covered MainTab: MainTab comes back in front, and MyHome shows the owner's button
		Instrumentation ins = new Instrumentation();
		// Replays MainTab going behind Login and coming back, which is when MyHome shows the
		// owner's button.
		ins.callActivityOnPause(main);
		ins.callActivityOnStop(main);
		ins.callActivityOnRestart(main);
		ins.callActivityOnStart(main);
		ins.callActivityOnResume(main);
		View mine = Host.tabChild(main, "tab_5").findViewById(R.id.btn_mystore);
		assertEquals(View.VISIBLE, mine.getVisibility());
		mine.performClick();
		stores();
		return (MyStore) Host.tabChild(main, "tab_5");
	}

	/** The list MyStore shows, once loaded. */
	private ListView stores() throws Exception {
		// row walks laid-out children, so this waits until the list has children, not merely
		// adapter rows.
		Host.waitFor("my stores", () -> Host.tabChild(main, "tab_5") instanceof MyStore
				&& ((ListView) Host.tabChild(main, "tab_5").findViewById(R.id.storeList)).getChildCount() > 0);
		return (ListView) Host.tabChild(main, "tab_5").findViewById(R.id.storeList);
	}

	private MyStoreAdd loaded() throws Exception {
		final MyStoreAdd edit = (MyStoreAdd) Host.tabChild(main, "tab_5");
		// These conditions match only the cafe store (category "커피"), which is the only store
		// opened through loaded.
		Host.waitFor("store and pictures", () -> text(edit, R.id.store_edit1).length() > 0 && text(edit, R.id.store_manage_category2).equals("커피")
				&& count(edit, R.id.store_sub_image_remove_layout) > 0);
		idle();
		return edit;
	}

	private static void fill(MyStoreAdd add, String name, String parkable) {
		int[] ids = { R.id.store_edit1, R.id.store_edit2, R.id.store_edit3, R.id.store_edit4, R.id.store_edit5, R.id.store_edit6, R.id.store_edit7,
				R.id.store_edit9, R.id.store_edit10 };
		String[] vals = { name, "홍길동", "031-000-1111", "123-45-67890", "09:00~18:00", "일요일", parkable, "2층", "소개글" };
		for (int i = 0; i < ids.length; i++)
			((EditText) add.findViewById(ids[i])).setText(vals[i]);
	}

	/** The address button: LocationSetting in address mode, 경기도 / 성남시 분당구 / dong, then 설정. */
	private void address(MyStoreAdd add, String dong) throws Exception {
		add.findViewById(R.id.store_manage_address_btn).performClick();
		ShadowActivity.IntentForResult asked = started(LocationSetting.class);
		LocationSetting loc = Robolectric.buildActivity(LocationSetting.class, asked.intent).setup().get();
		idle();
		choose((Spinner) loc.findViewById(R.id.btn_sido), "경기도");
		choose((Spinner) loc.findViewById(R.id.btn_gugun), "성남시 분당구");
		choose((Spinner) loc.findViewById(R.id.btn_dong), dong);
		loc.findViewById(R.id.btn_set).performClick();
		deliver(asked.requestCode, loc);
	}

	/** The last start of an activity of class c since the previous call, or null. */
	private ShadowActivity.IntentForResult started(Class<?> c) {
		ShadowActivity.IntentForResult found = null;
		// Drains every recorded start and keeps the last one for c; starts of other classes are
		// discarded.
		for (ShadowActivity.IntentForResult i; (i = sh(main).getNextStartedActivityForResult()) != null;)
			if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(c.getName()))
				found = i;
		return found;
	}

	/**
	 * The two category pickers through MainTab's spinner, which selects the first entry as it opens
	 * (so main1 is the first main category here); the sub picker takes its first entry.
	 */
	private void categories(final MyStoreAdd add, String main1, boolean sub) throws Exception {
		final Spinner spinner = (Spinner) main.findViewById(R.id.main_Spinner);
		// The main categories load asynchronously, so the click is repeated until the spinner has
		// entries.
		Host.waitFor("main categories", () -> {
			add.findViewById(R.id.store_manage_category1).performClick();
			return spinner.getCount() > 0;
		});
		choose(spinner, main1);
		if (sub)
			Host.waitFor("sub category", () -> {
				add.findViewById(R.id.store_manage_category2).performClick();
				return !text(add, R.id.store_manage_category2).equals("선택");
			});
	}

	/** A picture picker run through its album choice with a w x h JPEG, its result handed back to Tab5. */
	private void pick(int w, int h) throws Exception {
		ShadowActivity.IntentForResult asked = started(StorePictureMgmt.class);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(0xff3366cc);
		File f = File.createTempFile("pic", ".jpg");
		FileOutputStream out = new FileOutputStream(f);
		// Written as a JPEG file so the picker receives a file URI; w and h decide the orientation
		// that the form checks.
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		StorePictureMgmt picker = Robolectric.buildActivity(StorePictureMgmt.class, asked.intent).setup().get();
		// Item 1 of the picker's choice dialog is the album.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult album = sh(picker).getNextStartedActivityForResult();
		// The album's result carries the temporary file's URI.
		sh(picker).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		deliver(asked.requestCode, picker);
	}

	/** The system hands a finished activity's result to MainTab for its child tab_5 (API 35's dispatch). */
	private void deliver(int requestCode, Activity done) throws Exception {
		// Calls Activity's hidden dispatchActivityResult with the child id "tab_5", so MainTab
		// passes the result to tab 5's current child; the caller argument is null.
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult", ClassParameter.from(String.class, "tab_5"),
				ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, sh(done).getResultCode()),
				ClassParameter.from(Intent.class, sh(done).getResultIntent()), ClassParameter.from(ComponentCaller.class, null),
				ClassParameter.from(String.class, "result"));
		idle();
	}

	private static String submit(MyStoreAdd add) {
		// Reset first, so the text returned comes from this click only, or is null if it made no
		// toast.
		ShadowToast.reset();
		add.findViewById(R.id.store_manage_okBtn).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static void choose(Spinner s, String text) throws Exception {
		for (int i = 0; i < s.getCount(); i++)
			if (text.equals(s.getItemAtPosition(i))) {
				s.setSelection(i);
				idle();
				return;
			}
		throw new AssertionError(text + " is not offered");
	}

	private static List<String> popup() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails at once if the latest dialog has already been dismissed.
		assertTrue(d.isShowing());
		return texts(d.getWindow().getDecorView());
	}

	private static void awaitPopup(final String title) throws Exception {
		Host.waitFor(title, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d.isShowing() && texts(d.getWindow().getDecorView()).contains(title);
		});
	}

	private static View row(ListView list, String name) {
		// Only laid-out children are searched; a row the list has not laid out is not found.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(name))
				return list.getChildAt(i);
		throw new AssertionError(name + " is not listed");
	}

	/** Whether the row's premium badge shows the picture res. */
	private static boolean badge(View row, int res) {
		Bitmap shown = ((BitmapDrawable) row.findViewById(R.id.premeum_icon).getBackground()).getBitmap();
		return shown.sameAs(((BitmapDrawable) RuntimeEnvironment.getApplication().getResources().getDrawable(res)).getBitmap());
	}

	private static List<String> texts(View v) {
		return Host.texts(v);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int count(Activity a, int id) {
		return ((ViewGroup) a.findViewById(id)).getChildCount();
	}

	private static ShadowActivity sh(Activity a) {
		return (ShadowActivity) Shadow.extract(a);
	}

	private static void idle() throws Exception {
		// The sleep lets background requests finish before the looper drains the tasks they
		// posted.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
