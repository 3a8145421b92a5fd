/*
 * Central color palette for the phone UI: each method returns an ARGB int picked by the shared
 * dark flag, and some also by highContrastText or a lightChrome argument. Colors are computed on
 * every call, so changing a flag changes the next frame drawn. Alpha bytes below FF make a color
 * translucent.
 */
package cn.dordarel.em;

/**
 * APP 配色主题 —— light/dark 双套,由 {@link #dark} 选择。
 */
final class PhoneTheme {
    /** 深色模式开关(true = dark)。 */
    static boolean dark;

    private PhoneTheme() {}

    /** 高对比文字开关:开启后二、三级文字改用对比度更高的颜色。 */
    static boolean highContrastText = true;

    /** 页面底(设置/微信等页)。light #F2F2F7 / dark #0E0F12。 */
    static int page() { return dark ? 0xFF0E0F12 : 0xFFF2F2F7; }
    /** 卡片 / 列表行 / 标题条底。 */
    static int card() { return dark ? 0xFF1C1E22 : 0xFFFFFFFF; }
    /** 卡片阴影。 */
    static int cardShadow() { return dark ? 0x40000000 : 0x12000000; }
    /** 主文字。light #111318 / dark #F3F4F6。 */
    static int text1() { return dark ? 0xFFF3F4F6 : 0xFF111318; }
    /** 次文字。高对比开时两套都取更高对比的颜色。 */
    static int text2() {
        // highContrastText starts as true, so this branch is the default; light mode uses #4A4D56,
        // which is darker than the normal #77777E.
        if (highContrastText) return dark ? 0xFFD0D6DE : 0xFF4A4D56;
        return dark ? 0xFF9BA1A9 : 0xFF77777E;
    }
    /** 三级文字(时间戳/占位)。高对比开同样加深一档。 */
    static int text3() {
        // Same rule as text2: with high contrast on, light mode drops from #B2B2B7 to #585C67 and
        // dark mode rises from #5B5F66 to #B5BEC9.
        if (highContrastText) return dark ? 0xFFB5BEC9 : 0xFF585C67;
        return dark ? 0xFF5B5F66 : 0xFFB2B2B7;
    }
    /** 分割线。light #E8E8EB / dark #33363B。 */
    static int divider() { return dark ? 0xFF33363B : 0xFFE8E8EB; }
    /** 品牌强调色(链接/选中/开关开态)。light #007AFF / dark #0A84FF。 */
    static int accent() { return dark ? 0xFF0A84FF : 0xFF007AFF; }
    /** 危险色。 */
    static int danger() { return dark ? 0xFFFF453A : 0xFFFF3B30; }
    /** 成功色。 */
    static int success() { return dark ? 0xFF30D158 : 0xFF34C759; }
    /** Toggle 关闭底色。 */
    static int toggleOff() { return dark ? 0xFF3A3D42 : 0xFFD1D1D6; }
    /** Toggle 滑块白圈(两套都纯白)。 */
    static int toggleKnob() { return 0xFFFFFFFF; }

    /** 浅色标题栏底(半透)。 */
    static int lightHeaderBg() { return dark ? 0xE216181C : 0xDFFFFFFF; }

    /** 搜索胶囊底。light #E3E3E8 / dark #1C1E22。 */
    static int searchPill() { return dark ? 0xFF1C1E22 : 0xFFE3E3E8; }

    /** APP 内页背景(半透深底)。 */
    static int appPage() { return dark ? 0xF507090D : 0xE3121D2C; }

    /** APP 内页的深色药丸底。 */
    static int headerPill() { return dark ? 0xFF20242D : 0xFF202E41; }

    /** APP 打开动画底框。 */
    static int appOpeningWindow() { return dark ? 0xFF101216 : 0xFF101A29; }
    /** APP 打开动画填充色。 */
    static int appOpeningFill() { return dark ? 0xFF07090D : 0xFF0D1827; }

    /** 系统状态胶囊(时间/电量区)底色。 */
    static int statusPillBg(boolean lightChrome) {
        if (highContrastText) {
            // With high contrast on, the pill is fully opaque: it is the light page color only
            // when the chrome is light and the theme is light, and near-black #15171B in every
            // other case.
            return lightChrome && !dark ? 0xFFF2F2F7 : 0xFF15171B;
        }
        if (lightChrome) {
            // Without high contrast, the pill is translucent, with alpha CC or CF on light chrome
            // and 80 or 76 otherwise.
            return dark ? 0xCC15171B : 0xCFF2F2F7;
        }
        return dark ? 0x80000000 : 0x76040A12;
    }

    /** 状态字体色:配合上面背景色,保持高对比。 */
    static int statusFg(boolean lightChrome) {
        // The text color is paired with statusPillBg: it is near-white when light chrome sits on
        // the dark pill that dark mode gives, and #111318 on the light pill.
        if (lightChrome) {
            return dark ? 0xFFEDEFF2 : 0xFF111318;
        }
        // On chrome that is not light, the pill is always dark, so the text is pure white.
        return 0xFFFFFFFF;
    }

    /** Home 指示条:浅色外框时按主题取浅/深细条,否则半透白。 */
    static int homeIndicator(boolean lightChrome) {
        if (lightChrome) {
            // Light chrome uses an alpha of D9; only the color flips with the theme.
            return dark ? 0xD9EDEFF2 : 0xD9111318;
        }
        return 0xE8FFFFFF;
    }

    /** 底部 dock(半透)。 */
    static int dock() { return dark ? 0xB31A1D21 : 0xA8D1D5D9; }
    /** dock 顶沿高光。 */
    static int dockShine() { return dark ? 0x24FFFFFF : 0x64FFFFFF; }

    /** 系统通知卡片底(半透)。 */
    static int notifCard() { return dark ? 0xD923262B : 0xC8F1F2F4; }
    /** 通知文字。 */
    static int notifText() { return dark ? 0xFFC6CDD6 : 0xFF52606D; }
    /** 通知文字下的短横条。 */
    static int notifBars() { return dark ? 0xFF98A0AA : 0xFF6D7379; }
    /** 控制中心面板(半透)。 */
    static int ccPanel() { return dark ? 0xE617171A : 0xEFF4F5F7; }
    /** 控制中心卡片组 + 卡片软阴影。 */
    static int ccGroup() { return dark ? 0xCC48484A : 0xCCFFFFFF; }
    /**
     * The shadow stays black in both themes; only the alpha changes, 0x33 in dark and 0x1A in
     * light.
     */
    static int ccGroupShadow() { return dark ? 0x33000000 : 0x1A000000; }
    /** 控制中心关闭态磨砂 + 灰色图标。 */
    static int ccOffTile() { return dark ? 0xCC545456 : 0xFFE2E4E8; }
    static int ccOffIcon() { return dark ? 0xFFD6D6DB : 0xFF8A8A90; }

    /** 遮罩底色。 */
    static int scrim() { return dark ? 0xB3000000 : 0x8C05070B; }

    /** 滚动条滑块色。 */
    static int scrollThumb() { return dark ? 0x88AEB6C2 : 0xCCB7CBE5; }

    /** APP STORE:「打开」胶囊底。 */
    static int storeOpenBtn() { return dark ? 0xFF2E4B42 : 0xFF3B5B63; }
    /** APP STORE:「下载」胶囊底。 */
    static int storeDownloadBtn() { return dark ? 0xFF2B5580 : 0xFF356EA8; }
    /** APP STORE:工坊长条行底。 */
    static int workshopRow() { return dark ? 0xFF232F3D : 0xFFE7F1FF; }

    // ---- 仿微信主题 ----
    /** 仿微信整页背景。dark #111412 / light #EBF5F0。 */
    static int wxPage() { return dark ? 0xFF111412 : 0xFFEBF5F0; }
    /** 仿微信卡片底。dark #23272A / light #FFFFFF。 */
    static int wxCard() { return dark ? 0xFF23272A : 0xFFFFFFFF; }
    /** 仿微信浅层底(半透)。 */
    static int wxCardSoft() { return dark ? 0xB323272A : 0xBFFFFFFF; }
    /** 仿微信搜索胶囊底。 */
    static int wxSearchPill() { return dark ? 0xCC22262A : 0xCFFFFFFF; }
    /** 仿微信主文字。dark #E9F0EA / light #142019。 */
    static int wxText1() { return dark ? 0xFFE9F0EA : 0xFF142019; }
    /** 仿微信次文字。高对比开时取更高对比的颜色。 */
    static int wxText2() {
        // As with text2, the high-contrast pair is used by default, since highContrastText starts
        // as true.
        if (highContrastText) return dark ? 0xFFB3C0B8 : 0xFF4C5D55;
        return dark ? 0xFF9AA79F : 0xFF68776F;
    }
    /** 仿微信三级文字。高对比开同样加深。 */
    static int wxText3() {
        // High contrast darkens light mode from #8A9790 to #56655D and lightens dark mode from
        // #75827B to #9EADA4.
        if (highContrastText) return dark ? 0xFF9EADA4 : 0xFF56655D;
        return dark ? 0xFF75827B : 0xFF8A9790;
    }
    /** 仿微信分割线。 */
    static int wxRowLine() { return dark ? 0x33A7B8AE : 0x227B8C83; }
    /** 仿微信自己气泡底:两套都 #95EC69。 */
    static int wxBubbleMine() { return 0xFF95EC69; }
    /** 仿微信 logo 绿:两套都 #168B58。 */
    static int wxBrand() { return 0xFF168B58; }
}
