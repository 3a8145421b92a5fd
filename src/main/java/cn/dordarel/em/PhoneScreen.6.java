package cn.dordarel.em;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/**
 * Phone screen. This part draws the home page with its widgets, dock and page dots, and runs app
 * search.
 */
public final class PhoneScreen extends Screen {
    private static final String[] APPS_EN = {"Camera","Calculator","Music","SMS","Weather","Settings","AppStore","Chess","Gomoku","WeChat","Removed","Browser","Go","Dou Dizhu","Alarm","Shared Browser","Photos","Parcels"};
    /**
     * Static, so the page index is kept across PhoneScreen instances.
     */
    private static int currentPageIndex;
    private static int widgetsPage = 0;
    private static boolean homeClockWidget = true;
    private static final List<Integer> INSTALLED_WORKSHOP_APPS = new ArrayList<>();
    static boolean reduceMotion;
    static boolean lowPowerMode;
    private static String incomingInviteGame = "";

    enum Page {
        LOCK,
        PASSCODE,
        LOCK_CAMERA,
        HOME,
        SEARCH,
        CAMERA,
        CALCULATOR,
        MUSIC,
        CHAT,
        WEATHER,
        SETTINGS,
        ACCOUNT,
        SETTINGS_PROFILE,
        GENERAL,
        WALLPAPER,
        ACCESSIBILITY,
        STANDBY,
        BATTERY,
        PASSWORD,
        STORE,
        WORKSHOP,
        CUSTOM_APP,
        CHESS,
        GOMOKU,
        WECHAT_LOGIN,
        LUDO,
        EDGE,
        GO,
        DOU_DIZHU,
        PHOTO_PICKER,
        PHOTO_CROP,
        ALARM,
        SHARED_BROWSING,
        GALLERY,
        PARCELS,
        VENDING
    }

    /**
     * Every new screen starts on the lock page.
     */
    Page page = Page.LOCK;
    private final PhoneNotificationShade notificationShade=new PhoneNotificationShade();
    private String homeSearchQuery = "";
    /**
     * draggingApp of -1 means nothing is being dragged.
     */
    private int draggingApp = -1, dragX, dragY, pressX, pressY;
    private int draggingWidget = -1, widgetDragX, widgetDragY;
    private boolean homeSwiping;
    private float pageSwipeOffset;
    private float pageSlideFromOffset;
    private long pageSlideStartedAt;
    private double homePointerX, homePointerY;
    private int dockPressedSlot=-1;
    private long homeRightPressMs;
    /**
     * A press time of 0 means no long press is active. A target of -1 means the press began off
     * any app.
     */
    private int homeRightPressX,homeRightPressY,homeRightPressTarget=-1;
    private int contextMenuMode;
    private float recentsValue;
    private boolean appCloseActive;
    private float ccValue;
    private boolean underCcTextSuppressed;
    boolean appTransitionActive;
    private long swapAnimationStartedAt;
    /**
     * -1 means no swap is animating. Widget entries hold type + 100.
     */
    private int swapAppA=-1,swapAppB=-1,swapFromSlot=-1,swapToSlot=-1;

    /**
     * app is -1 for wallpaper settings, -2 for lock screen weather, and 1000 or more for workshop
     * apps. rank runs 0–2, and lower sorts first.
     */
    private record SearchDestination(int app, String name, PhoneGlass.Icon icon, int rank) {}

    /**
     * The widgets page starts its icons lower (157 instead of 86), which leaves room for four rows
     * of four instead of five.
     */
    private static int pageCapacity(int page) {
        return page == widgetsPage ? 16 : 20;
    }

    // 松手后的页面偏移按三次缓出回到 0。
    private void updatePageSlideAnim() {
        // A start time of 0 means no slide is running. While the finger is down, the offset
        // follows the drag instead.
        if (homeSwiping || pageSlideStartedAt == 0L) return;
        if (reduceMotion || lowPowerMode) {
            pageSwipeOffset = 0.0F;
            pageSlideStartedAt = 0L;
            return;
        }
        // The slide lasts 170 ms. At t = 0.5 the offset is 1/8 of its start value (0.5³).
        float t = (Util.getMillis() - pageSlideStartedAt) / 170.0F;
        if (t >= 1.0F) {
            pageSwipeOffset = 0.0F;
            pageSlideStartedAt = 0L;
            return;
        }
        float inv = 1.0F - t;
        pageSwipeOffset = pageSlideFromOffset * inv * inv * inv;
    }

    private void slideToPage(int targetPage) {
        // Clamped to the last existing page so the slide distance is measured from a real page.
        int current = Math.min(currentPageIndex, pageCount() - 1);
        targetPage = Math.max(0, Math.min(targetPage, pageCount() - 1));
        if (targetPage == current) {
            pageSwipeOffset = 0.0F;
            pageSlideStartedAt = 0L;
            return;
        }
        // Adding a full page width keeps the old page in place at the moment of the switch. For
        // example, going from 0 to 1 sets the offset to +256, so page 0 draws at shift 0 and page
        // 1 at +256, and both then ease toward 0. Using += keeps an unfinished slide continuous.
        pageSwipeOffset += (targetPage - current) * 256.0F;
        currentPageIndex = targetPage;
        pageSlideFromOffset = pageSwipeOffset;
        pageSlideStartedAt = Util.getMillis();
    }

    private static final int[] DOCK_APPS={0,2,3,5};
    private static final List<Integer> HOME_WIDGETS=new ArrayList<>(List.of(0,1));

    private static int dockIconCenterY(){
        return 387;
    }

    private static int homeIconX(int slot){
        // 首页应用网格四列居中。
        int columns=4,iconSize=34,gap=26;
        // 4×34 + 3×26 = 214 px, so startX = 7 + 21 = 28, and the columns sit at 28, 88, 148 and
        // 208.
        int gridWidth=columns*iconSize+(columns-1)*gap;
        int startX=7+(256-gridWidth)/2;
        return startX+(slot%4)*(iconSize+gap);
    }

    private static int homeIconTop(int page){
        return page==widgetsPage?157:86;
    }

    private static int homeIconY(int slot,int page){
        // Rows are 45 px apart. Slot 5 is row 1, column 1.
        return homeIconTop(page)+(slot/4)*45;
    }

    private static int[]widgetRect(int slot){
        return widgetRect(slot,HOME_WIDGETS.get(slot));
    }

    private static int[]widgetRect(int slot,int type){
        int left=22,right=248;
        if(homeClockWidget){
            // With the clock widget on, weather is 140 px wide and clock 78 px. Slot 0 hugs the
            // left edge and slot 1 the right, so weather then clock gives 22–162 and 170–248. With
            // it off, the widget spans 22–248.
            int width=type==0?140:78;
            if(slot==0)right=left+width;else left=right-width;
        }
        return new int[]{left,86,right,type==0?147:139};
    }

    private static boolean widgetSlotVisible(int slot){
        // With the clock widget off, only the weather widget (type 0) is drawn, in whichever slot
        // holds it.
        return homeClockWidget||HOME_WIDGETS.get(slot)==0;
    }

    private static String homePlayingTrack(){
        String track=PhoneMusicPlayer.nowPlayingName();
        return track==null?"":track;
    }

    private static int dockHit(double mx,double my){
        if(my<356||my>420)return -1;
        // Returns the dock slot, not the app id. The hit band is y 356–420 and within 25 px of an
        // icon center.
        for(int slot=0;slot<DOCK_APPS.length;slot++)if(Math.abs(mx-dockIconCenterX(slot))<=25)return slot;
        return -1;
    }

    private void renderHome(GuiGraphics g,int sx,int sy){
        updatePageSlideAnim();
        // contextMenuMode == 0 stops the 2 s hold from reopening the menu on every frame once it
        // is shown.
        if(homeRightPressMs!=0L&&contextMenuMode==0&&Util.getMillis()-homeRightPressMs>=2000L)openHomeContextMenu();
        String playingTrack=homePlayingTrack();
        if(!playingTrack.isEmpty())drawHomeMusic(g,sx,sy,playingTrack);
        else{
            String date=homeDateLabel()+" · "+weatherName()+" "+weatherTemperature();
            float dateScale=0.74F;
            int dateWidth=153;
            date=fitText(date,dateScale,dateWidth);
            int dateTextWidth=(int)Math.ceil(font.width(phoneText(date))*readableScale(dateScale))+18;
            roundedRect(g,sx+18,sy+48,sx+18+dateTextWidth,sy+67,9,0x88121828);
            drawScaled(g,date,sx+27,sy+54,dateScale,0xFFF5F7FF);
        }
        // 通知铃铛按钮，有未读通知时显示红点。
        PhoneGlass.panel(g,sx+198,sy+41,sx+248,sy+74,13,0xD8233049);
        PhoneGlass.icon(g,PhoneGlass.Icon.BELL,sx+223,sy+57,21);
        if(PhoneNotificationCenter.unread>0)roundedRect(g,sx+231,sy+46,sx+237,sy+52,3,0xFFFFADB7);
        // 拖动主页页面或松手后的惯性回弹期间，必须让相邻页面同时保持可见；
        // 不能只在用户仍按住时绘制，否则松手瞬间下一页会整组消失。
        int visiblePage=Math.min(currentPageIndex,pageCount()-1);
        boolean horizontalPageMotion=homeSwiping||pageSlideStartedAt!=0L;
        // Widgets live on widgetsPage, so they shift with that page. At ±256 or beyond they are
        // fully off screen and skipped.
        int widgetShift=Math.round(pageSwipeOffset+(widgetsPage-visiblePage)*256.0F);
        if((horizontalPageMotion||widgetsPage==visiblePage)&&widgetShift>-256&&widgetShift<256)for(int i=0;i<HOME_WIDGETS.size();i++){
            if(!widgetSlotVisible(i))continue;
            int type=HOME_WIDGETS.get(i);
            int[]r=widgetRect(i);
            int left=r[0]+widgetShift,top=r[1],width=r[2]-r[0],height=r[3]-r[1];
            // 小组件互换只移动底层 slot 数据；在松手后的短窗口内让矩形从旧位置滑到新位置。正在拖动的控件除外。
            if(type!=draggingWidget&&swapAnimationStartedAt!=0L&&!reduceMotion&&!lowPowerMode&&(type+100==swapAppA||type+100==swapAppB)){
                float raw=clamp01((Util.getMillis()-swapAnimationStartedAt)/210.0F);
                float t=raw*raw*(3.0F-2.0F*raw);
                int oldSlot=type+100==swapAppA?swapFromSlot:swapToSlot;
                left=Math.round(lerp(widgetRect(oldSlot,type)[0]+widgetShift,left,t));
            }
            if(type==draggingWidget){left=widgetDragX-width/2;top=widgetDragY-height/2;}
            if(type==0)drawWeatherWidget(g,sx+left,sy+top,width,height);else drawClockWidget(g,sx+left,sy+top,width,height);
        }
        // 主页页面以连续像素偏移绘制，松手前当前页和相邻页一起移动；动画停止后只渲染 visiblePage。
        for(int page=0;page<pageCount();page++){
            int pageShift=Math.round(pageSwipeOffset+(page-visiblePage)*256.0F);
            if(!(horizontalPageMotion||page==visiblePage)||pageShift<=-256||pageShift>=256)continue;
            List<Integer> items=pageApps(page);
            for(int slot=0;slot<items.size();slot++){
                int app=items.get(slot);
                int[] animated=page==visiblePage?animatedHomeIconPosition(app,slot,page):new int[]{homeIconX(slot),homeIconY(slot,page)};
                int x=sx+animated[0]+pageShift,y=sy+animated[1];
                boolean dragged=page==visiblePage&&app==draggingApp;
                // A press becomes a visible drag only after moving more than 10 px. Until then the
                // icon stays in its slot and is drawn as pressed. The -17 centers the 34 px tile
                // on the pointer.
                boolean plainDragged=dragged&&(Math.abs(dragX-pressX)>10||Math.abs(dragY-pressY)>10);
                if(plainDragged){x=sx+dragX-17;y=sy+dragY-17;}
                // Hover is ignored during page motion, so an icon sliding under a still pointer
                // does not light up.
                boolean hover=page==visiblePage&&!horizontalPageMotion&&homeIconHit(slot,homePointerX,homePointerY);
                drawInteractiveTile(g,app,x,y,34,hover,dragged&&!plainDragged);
                drawHomeAppLabel(g,app,x+17,y+37);
            }
        }
        // 拖拽图标贴近左右边缘时显示切页提示。
        if(draggingApp>=0){
            boolean nearLeft=dragX<=22,nearRight=dragX>=248;
            if(nearLeft||nearRight){
                int hintX=nearLeft?0:254,hintCenterX=135;
                // The rail turns red when the drop cannot move pages: already on the first page,
                // or 8 pages exist.
                softPanel(g,sx+hintX,sy+82,sx+hintX+16,sy+344,((nearLeft&&currentPageIndex==0)||nearRight&&pageCount()>=8)?0x33FF6B61:0x66FFFFFF);
                String hintText=nearLeft?currentPageIndex==0?"已在第一个标签页":"松手移到上一页 ‹":pageCount()>=8?"标签页已达上限":"松手移到下一个标签页 ›";
                // The text width is scaled by 0.6 to match the 0.6 text scale, plus 12 px of
                // padding.
                int pillWidth=font.width(phoneText(hintText))*6/10+12;
                int pillLeft=hintCenterX-pillWidth/2;
                roundedRect(g,sx+pillLeft,sy+150,sx+pillLeft+pillWidth,sy+168,8,0xE61C2430);
                drawCenteredScaled(g,hintText,sx+hintCenterX,sy+154,.6F,-1);
            }
        }
        // 底部玻璃固定坞。
        PhoneGlass.panel(g,sx+7+11,sy+358,sx+263-11,sy+416,21,0xB134405B);
        for(int slot=0;slot<DOCK_APPS.length;slot++){
            boolean dockHover = dockHit(homePointerX,homePointerY)==slot;
            int x=sx+dockIconCenterX(slot)-17;
            drawInteractiveTile(g,DOCK_APPS[slot],x,sy+370,34,dockHover,dockPressedSlot==slot);
        }
        // 有多页时搜索按钮让到右侧，给页码圆点留出位置。
        int searchLeft=pageCount()>1?181:97,searchRight=searchLeft+76;
        boolean searchHover=homeSearchHit(homePointerX,homePointerY);
        roundedRect(g,sx+searchLeft,sy+336,sx+searchRight,sy+355,9,searchHover?0xCD253248:0xAA182338);
        PhoneGlass.icon(g,PhoneGlass.Icon.SEARCH,sx+searchLeft+16,sy+346,12,0xFFF7F8FA);
        drawCenteredScaled(g,text("搜索","Search"),sx+searchLeft+45,sy+341,.72F,0xFFF7F8FA);
        // Dots are 12 px apart and centered on x 123, with the first at 123 − (n−1)×6. Three pages
        // give 111, 123 and 135. The current dot is 12 px wide, the others 6.
        if(pageCount()>1){int dotsLeft=123-(pageCount()-1)*6;for(int p=0;p<pageCount();p++){boolean current=p==currentPageIndex;int dotLeft=sx+dotsLeft+p*12-(current?6:3);roundedRect(g,dotLeft,sy+350,dotLeft+(current?12:6),sy+353,1,current?0xF2FFFFFF:0x59FFFFFF);}}
        // 长按进度条：按住 2 秒后打开主页菜单。
        if(homeRightPressMs!=0L&&contextMenuMode==0){
            // The bar grows from 0 to 40 px over the 2 s hold; 1000 ms gives 20 px. If the press
            // began on an app on this page, the bar and outline sit under that icon; otherwise
            // they sit under the press point.
            long held=Util.getMillis()-homeRightPressMs;int w=(int)Math.min(40,held*40/2000);int cx=homeRightPressX,y=homeRightPressY+16;
            if(homeRightPressTarget>=0){int slot=currentPageApps().indexOf(homeRightPressTarget);if(slot>=0){cx=homeIconX(slot)+17;y=homeIconY(slot,currentPageIndex)+40;roundedOutline(g,sx+homeIconX(slot)-2,sy+homeIconY(slot,currentPageIndex)-2,sx+homeIconX(slot)+36,sy+homeIconY(slot,currentPageIndex)+36,10,0xB0FFFFFF);}}
            g.fill(sx+cx-20,sy+y,sx+cx-20+w,sy+y+2,0xE6FFFFFF);
        }
        if(contextMenuMode!=0)renderHomeContextMenu(g,sx,sy);
    }

    private List<SearchDestination> homeSearchResults(){
        String query=homeSearchQuery.strip().toLowerCase(Locale.ROOT);
        List<SearchDestination> results=new ArrayList<>();
        // 系统设置入口不是应用，但也可以从搜索直达。
        addSearchDestination(results,query,-1,text("壁纸设置","Wallpaper"),PhoneGlass.Icon.WALLPAPER,"壁纸","换壁纸","锁屏壁纸","背景","wallpaper","background");
        addSearchDestination(results,query,16,text("照片","Photos"),PhoneGlass.Icon.PHOTO,"照片","相册","截图","photos","gallery","album");
        addSearchDestination(results,query,14,text("闹钟","Alarm"),PhoneGlass.Icon.ALARM,"闹钟","定时","alarm","clock");
        if(!query.isEmpty())addSearchDestination(results,query,-2,text("锁屏天气","Lock Screen Weather"),PhoneGlass.Icon.WEATHER,"锁屏天气","待机显示","lock screen weather");
        // Apps 16 and 14 are skipped because they were added above with extra aliases. App 10 is
        // never listed.
        if(!query.isEmpty())for(int app=0;app<APPS.length;app++)if(app!=16&&app!=14&&app!=10&&homeAppAvailable(app))addSearchDestination(results,query,app,appName(app),APP_ICONS[app],APPS[app],APPS_EN[app]);
        // Workshop apps use ids offset by 1000.
        if(!query.isEmpty())for(int workshopApp:INSTALLED_WORKSHOP_APPS){int app=1000+workshopApp;if(homeAppAvailable(app))addSearchDestination(results,query,app,appName(app),PhoneGlass.Icon.GRID);}
        // List.sort is stable, so equal ranks keep insertion order. At most 7 rows are returned,
        // laid out from y 130 at 39 px per row.
        results.sort(Comparator.comparingInt(SearchDestination::rank));
        return results.size()>7?results.subList(0,7):results;
    }

    private static void addSearchDestination(List<SearchDestination>results,String query,int app,String name,PhoneGlass.Icon icon,String...aliases){
        // The lowest rank across the name and all aliases wins. Rank 3 means no match and drops
        // the entry.
        int rank=searchMatch(query,name);for(String alias:aliases)rank=Math.min(rank,searchMatch(query,alias));
        if(rank<3)results.add(new SearchDestination(app,name,icon,rank));
    }

    private static int searchMatch(String query,String candidate){
        String c=candidate.toLowerCase(Locale.ROOT);
        // The query arrives stripped and lowercased. Locale.ROOT keeps matching independent of the
        // default locale. Ranks are 0 for exact, 1 for prefix, 2 for substring and 3 for no match.
        if(c.equals(query))return 0;
        if(c.startsWith(query))return 1;
        return c.contains(query)?2:3;
    }

    private void renderHomeSearch(GuiGraphics g,int sx,int sy){
        renderLightHeader(g,sx,sy,text("搜索","Search"));
        roundedRect(g,sx+18,sy+77,sx+252,sy+107,10,PhoneTheme.card());
        PhoneGlass.icon(g,PhoneGlass.Icon.SEARCH,sx+33,sy+93,14,PhoneTheme.accent());
        List<SearchDestination>results=homeSearchResults();
        if(results.isEmpty())drawCenteredScaled(g,text("没有找到匹配的结果","No matching results"),sx+135,sy+157,.85F,PhoneTheme.text2());
        else{
            drawScaled(g,homeSearchQuery.isBlank()?text("常用功能","Quick actions"):text("搜索结果","Results"),sx+22,sy+114,.65F,PhoneTheme.text2());
            for(int i=0;i<results.size();i++){
                SearchDestination result=results.get(i);int top=sy+130+i*39;roundedRect(g,sx+18,top,sx+252,top+34,10,PhoneTheme.card());
                PhoneGlass.icon(g,result.icon(),sx+36,top+17,17,PhoneTheme.accent());drawCenteredFitted(g,result.name(),sx+135,top+12,.85F,PhoneTheme.text1(),158);PhoneGlass.icon(g,PhoneGlass.Icon.NEXT,sx+236,top+17,12,PhoneTheme.accent());
            }
        }
    }

    private boolean homeSearchClick(double mx,double my){
        // Always returns true, so every click on the search page is consumed.
        if(mx<18||mx>252||my<130)return true;
        int i=(int)(my-130)/39;List<SearchDestination>results=homeSearchResults();
        // Row = (my − 130) / 39. Only the top 34 px of a row hit; the 5 px gap below does not.
        if(i<results.size()&&my-130-i*39<34)openSearchDestination(results.get(i),i);
        return true;
    }

    private void openSearchDestination(SearchDestination result,int resultRow){
        uiClick();
        // -1 opens wallpaper settings with SEARCH as the return page, and -2 goes to standby.
        // Other ids open from the result icon center (x 36, row top + 17), which is where
        // renderHomeSearch draws it.
        if(result.app()==-1)openWallpaperSettings(Page.SEARCH);else if(result.app()==-2){page=Page.STANDBY;rebuildInputs();}else openApp(result.app(),36,130+resultRow*39+17,26);
    }

    private void drawInteractiveTile(GuiGraphics g,int app,int x,int y,int size,boolean hovered,boolean pressed){
        // 有浮层或动画进行时只绘制静态图标，不显示悬停/按压反馈。
        boolean active=!appCloseActive&&!appTransitionActive&&!notificationShade.active()&&ccValue<.02F&&recentsValue<.02F&&contextMenuMode==0&&incomingInviteGame.isEmpty();
        // A pressed tile shrinks by 2 px per side, but only when motion is enabled.
        int inset=active&&pressed&&PhoneGlass.motion()?2:0;
        appTile(g,app,x+inset,y+inset,size-inset*2);
        if(active&&(hovered||pressed)){
            roundedRect(g,x+inset,y+inset,x+size-inset,y+size-inset,9,pressed?0x24FFFFFF:0x18FFFFFF);
        }
    }

    private void drawHomeAppLabel(GuiGraphics g,int app,int centerX,int y){
        if(underCcTextSuppressed)return;
        // 标签随无障碍放大提升可读性。
        float label=.7F;int labelLimit=50;String name=fitText(appName(app),label,labelLimit);
        int halfWidth=(int)Math.ceil(font.width(phoneText(name))*readableScale(label)/2F)+3;
        // The label backing is at least 9 px tall and grows with readableScale.
        roundedRect(g,centerX-halfWidth,y-2,centerX+halfWidth,y+Math.max(9,(int)Math.ceil(9F*readableScale(label))),4,PhoneTheme.highContrastText?0xB80B1018:0x720B1018);
        drawCenteredFitted(g,name,centerX,y,label,0xFFF7F8FA,labelLimit);
    }

    private void drawHomeMusic(GuiGraphics g,int sx,int sy,String track){
        int x=sx+22,y=sy+42,w=169,h=30;softPanel(g,x,y,x+w,y+h,PhoneTheme.notifCard());appTile(g,2,x+8,y+6,18);
        // The title stops 8 px short of the visualizer so text never runs under the bars.
        int visualizerX=x+w-24;drawScaled(g,fitText(text("正在播放 · ","Playing · ")+track,.68F,visualizerX-(x+34)-8),x+34,y+11,.68F,PhoneTheme.notifText());
        // 标题右侧四根跳动的播放条。
        PhoneHdShapes.Batch batch=PhoneHdShapes.batch(g);int phase=reduceMotion||lowPowerMode?0:(int)(Util.getMillis()/180L);
        // Bars are 4–12 px tall. The phase steps every 180 ms and stays 0 under reduced motion or
        // low power. At phase 0 the heights are 4, 9, 5 and 10.
        for(int i=0;i<4;i++){int bx=visualizerX+i*4,bh=4+Math.floorMod(i*5+phase,9);batch.roundRect(bx,y+21-bh,bx+2,y+21,0,PhoneTheme.notifBars());}batch.submit();
    }

    private void drawWeatherWidget(GuiGraphics g,int x,int y,int w,int h){
        // With no level loaded, the widget shows clear weather. Thunder takes precedence over
        // rain.
        boolean thunder=minecraft.level!=null&&minecraft.level.isThundering();
        boolean rain=minecraft.level!=null&&minecraft.level.isRaining();
        PhoneGlass.panel(g,x,y,x+w,y+h,16,thunder?0xDA3B3C65:0xDC274562);
        drawScaled(g,text("天气","Weather"),x+12,y+10,.7F,0xFFCAD1FF);
        drawScaled(g,weatherTemperature(),x+12,y+22,1.28F,0xFFF5F7FF);
        drawScaled(g,thunder?text("雷暴","Storm"):rain?text("雨天","Rain"):text("晴天","Clear"),x+13,y+43,.72F,0xFFB4C1D9);
        PhoneGlass.icon(g,thunder?PhoneGlass.Icon.STORM:rain?PhoneGlass.Icon.RAIN:PhoneGlass.Icon.SUN,x+w-29,y+30,38);}

    private void drawClockWidget(GuiGraphics g,int x,int y,int w,int h){
        PhoneGlass.panel(g,x,y,x+w,y+h,15,0xD037395C);
        int xc=x+w/2;drawCenteredScaled(g,currentClockText(),xc,y+12,1.28F,0xFFF5F7FF);
        drawCenteredScaled(g,text("本地时间","Local time"),xc,y+33,.68F,0xFFB4C1D9);}
}
