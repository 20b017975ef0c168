/*
 * The root composable. It lays the background, draws the screen for App.screen, starts App.start
 * and App.loop once, shows the App.toast message and the two dialogs: the list picker
 * (setListPicker) and the adult code (setAdultAsk). The Start, Setup and Locked screens live here
 * too, as does Field, the text field the other screens share.
 */
package com.seltator.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.seltator.player.data.Adult
import com.seltator.player.data.License
import com.seltator.player.data.Remote
import com.seltator.player.data.SourceConfig
import com.seltator.player.data.SourceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Top-level snapshot state: any composable that reads it recomposes when it changes, whichever
 * screen is up.
 */
private var listPickerOpen by mutableStateOf(false)

/** Açıkken Keys rakamları Adult'a değil yazı alanına bırakır. */
internal var adultAskOpen by mutableStateOf(false)
    /**
     * Writes from outside this file go through setAdultAsk.
     */
    private set

/**
 * Lets other files open or close the list picker while the flag itself stays private.
 */
fun setListPicker(on: Boolean) { listPickerOpen = on }

fun setAdultAsk(on: Boolean) { adultAskOpen = on }

/**
 * Uygulamanın kökü: arka plan, geçerli ekran, bildirim ve iletişim kutuları. Pencerenin yerleşimini
 * ([win]) Main, App durumuna göre kendisi ayarlar.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun FrameWindowScope.Seltator(win: WindowState) {
    // Runs once while the root stays composed. The window is stored first, then App.start runs,
    // and App.loop begins only after App.start returns, in the same coroutine.
    LaunchedEffect(Unit) {
        App.window = window
        App.start()
        App.loop()
    }
    // Every screen draws over this one brush background.
    Box(Modifier.fillMaxSize().background(C.bgBrush)) {
        // The subject is bound to s so the Browse and Series branches can read their data.
        when (val s = App.screen) {
            Screen.Start -> StartScreen()
            Screen.Setup -> SetupScreen()
            Screen.Locked -> LockedScreen()
            Screen.Home -> HomeScreen()
            is Screen.Browse -> BrowseScreen(s.kind)
            is Screen.Series -> SeriesScreen(s.item)
            Screen.Search -> SearchScreen()
            Screen.Player -> PlayerScreen()
        }
        // The player keeps the whole window; the dialogs belong to the other screens.
        if (App.screen != Screen.Player) {
            // Drawn after the screen in the same Box, so the dialogs cover it. Both can be open at
            // once, with the code dialog on top.
            if (listPickerOpen) ListPicker()
            if (adultAskOpen) AdultAsk()
        }
        // The toast is drawn last, so it shows above any open dialog and also over the player.
        App.toast?.let {
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 36.dp)
                .background(Color(0xE6121826), RoundedCornerShape(14.dp)).padding(horizontal = 22.dp, vertical = 12.dp)) {
                Text(it, color = C.text, fontSize = 15.sp)
            }
        }
    }
}

/** Yükleme ekranı: durum yazısı, hata olursa tekrar deneme, liste seçimi ve kaynak ayarı. */
@Composable
private fun StartScreen() {
    Centered {
        Title("Seltator", 34)
        Spacer(Modifier.height(24.dp))
        // A null error means loading is still going. A non-null one replaces the spinner with the
        // message and the recovery actions.
        val err = App.error
        if (err == null) {
            CircularProgressIndicator(Modifier.size(42.dp), color = C.accent)
            Spacer(Modifier.height(16.dp))
            Dim(App.status, 15)
        } else {
            Text(err, color = C.err, fontSize = 16.sp)
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Pill("Tekrar dene", onClick = StartAppAction)
                Pill("Listeler", onClick = SetListPickerAction)
                // Setup stays reachable after a failure, so the source can be corrected from here.
                Pill("Kaynak ayarı") { App.go(Screen.Setup) }
            }
        }
    }
}

/** Kaynak girişi (Xtream ya da M3U). Açıkken sunucuyla eşitlenir; atanan liste kendiliğinden yüklenir. */
@Composable
private fun SetupScreen() {
    // Read once per entry. Null means no source was saved, which also hides the Back pill below.
    val old = remember { App.prefs.config }
    // The fields start from the saved source and are blank when there is none.
    var m3u by remember { mutableStateOf(old?.type == SourceType.M3U) }
    var server by remember { mutableStateOf(old?.server.orEmpty()) }
    var user by remember { mutableStateOf(old?.user.orEmpty()) }
    var pass by remember { mutableStateOf(old?.pass.orEmpty()) }
    var link by remember { mutableStateOf(old?.m3uUrl.orEmpty()) }
    var epg by remember { mutableStateOf(old?.epgUrl.orEmpty()) }
    // The device code is computed once per entry.
    val code = remember { Remote.identity(App.ctx).display }

    LaunchedEffect(Unit) {
        while (true) {
            // A failed syncRemote counts as no switch, so the loop keeps polling.
            val switched = withContext(Dispatchers.IO) { syncRemote() }.getOrDefault(false)
            // Checked every round, even when the sync failed. A locked licence moves to Locked and
            // ends the loop.
            if (License.locked(App.ctx)) { App.reset(Screen.Locked); break }
            val cfg = App.prefs.config
            // The loop stops only when syncRemote reports a switch and a config is stored.
            // Otherwise it waits 5 seconds and tries again.
            if (switched && cfg != null) { App.load(cfg); break }
            // The delay is cancellable, so leaving the screen cancels the effect and ends the
            // loop.
            delay(5_000)
        }
    }

    Centered {
        Title("Kaynak ekle", 28)
        Spacer(Modifier.height(6.dp))
        Dim("Cihaz kodu: $code · ${Remote.siteLabel} üzerinden liste atanınca kendiliğinden açılır", 14)
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Pill("Xtream", selected = !m3u) { m3u = false }
            Pill("M3U bağlantısı", selected = m3u) { m3u = true }
        }
        Spacer(Modifier.height(12.dp))
        Column(Modifier.width(520.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching type only hides fields: values typed in the other mode are kept, and the
            // EPG field is shared by both.
            if (m3u) Field("M3U adresi", link) { link = it }
            else {
                Field("Sunucu (http://adres:port)", server) { server = it }
                Field("Kullanıcı adı", user) { user = it }
                Field("Şifre", pass, secret = true) { pass = it }
            }
            Field("EPG adresi (isteğe bağlı)", epg) { epg = it }
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (old != null) Pill("Geri", onClick = BackAction)
            Pill("Kaydet ve yükle") {
                // URLs, server and user are trimmed, but the password is kept exactly as typed.
                val cfg = if (m3u) SourceConfig(SourceType.M3U, m3uUrl = link.trim(), epgUrl = epg.trim())
                else SourceConfig(SourceType.XTREAM, server = server.trim(), user = user.trim(), pass = pass, epgUrl = epg.trim())
                // Only the address is required. A server of "  " trims to empty, shows the toast
                // and saves nothing.
                if ((if (m3u) cfg.m3uUrl else cfg.server).isEmpty()) App.say(if (m3u) "M3U adresini yazın" else "Sunucu adresini yazın")
                else { App.prefs.config = cfg; App.load(cfg) }
            }
        }
    }
}

/** Lisans süresi bittiğinde gösterilir; yalnızca yeniden deneme sunar. */
@Composable
private fun LockedScreen() {
    // The licence status is read once, when the screen opens.
    val st = remember { License.status(App.ctx) }
    Centered {
        Title("Kullanım süresi doldu", 30)
        Spacer(Modifier.height(12.dp))
        Text("Devam etmek için lisansınızı yenileyin.", color = C.err, fontSize = 16.sp)
        // The contact line appears only when it is set.
        if (st.contact.isNotBlank()) Dim("İletişim: ${st.contact}", 15)
        Dim("Cihaz kodu: ${Remote.identity(App.ctx).display}", 15)
        Spacer(Modifier.height(18.dp))
        Pill("Tekrar dene", onClick = StartAppAction)
    }
}

/** Sunucunun bu cihaza atadığı listeler; seçilen liste yüklenir. */
@Composable
private fun ListPicker() {
    // Read when the dialog opens. Closing removes the dialog, so the next opening reads the lists
    // again.
    val lists = remember { Remote.playlists(App.prefs) }
    // Read on every recomposition to highlight the current list.
    val active = App.prefs.remoteActive
    Overlay("Listeler", onClose = { listPickerOpen = false }) {
        // With no lists, the picker offers Setup instead, and the forEach below then draws
        // nothing.
        if (lists.isEmpty()) {
            Dim("Bu cihaza atanmış liste yok. Cihaz kodu: ${Remote.identity(App.ctx).display}", 14)
            Pill("Kaynak ekle") { listPickerOpen = false; App.go(Screen.Setup) }
        }
        lists.forEach { pl ->
            Pill(pl.name.ifBlank { "Liste" }, selected = pl.id == active) {
                // Closes the dialog first, then records the choice with Remote.select and loads
                // its config.
                listPickerOpen = false
                Remote.select(App.prefs, pl)
                App.load(pl.config)
            }
        }
    }
}

/** Yetişkin içerik kodu: doğru kod filtreyi açar ya da kapatır (Ana sayfada 9-8-7 gibi). */
@Composable
private fun AdultAsk() {
    // Starts empty on every opening, since closing removes the dialog.
    var code by remember { mutableStateOf("") }
    Overlay(if (Adult.unlocked) "Yetişkin içeriği gizle" else "Yetişkin içeriği göster", onClose = { adultAskOpen = false }) {
        // Non-digits are dropped as they are typed: "9a8" becomes "98".
        Field("Kod", code, secret = true) { code = it.filter(Char::isDigit) }
        Pill("Tamam") {
            // A match flips the filter either way.
            if (code == Adult.CODE) {
                Adult.set(!Adult.unlocked)
                // Bumping App.catalog makes the catalog-keyed screens rebuild their lists under
                // the new filter.
                App.catalog++
                App.say(if (Adult.unlocked) "Yetişkin içerik açıldı" else "Yetişkin içerik kapatıldı")
                adultAskOpen = false
            } else {
                // A wrong code clears the field and keeps the dialog open.
                App.say("Kod yanlış")
                code = ""
            }
        }
    }
}

/**
 * A full-size column with its content centred both ways.
 */
@Composable
private fun Centered(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally, content = content)

/** Ekranı karartıp ortada başlıklı bir kutu açar; arkadaki ekrana tıklanmasın diye dokunuşları yutar. */
@Composable
private fun Overlay(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize().background(Color(0xAA000000)).pointerInput(Unit) { detectTapGestures { } },
        contentAlignment = Alignment.Center) {
        // The box has a fixed 460dp width, and the inner column scrolls when its content is taller
        // than the window.
        Glass(Modifier.width(460.dp).background(C.bg2)) {
            Column(Modifier.padding(24.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { Title(title, 20) }
                    Pill("Kapat", onClick = onClose)
                }
                content()
            }
        }
    }
}

/** Koyu temaya uygun tek satırlık yazı alanı. */
@Composable
internal fun Field(label: String, value: String, modifier: Modifier = Modifier.fillMaxWidth(), secret: Boolean = false, onChange: (String) -> Unit) {
    // Single-line. secret only masks what is shown; onChange still receives the plain text.
    OutlinedTextField(value, onChange, modifier, singleLine = true, label = { Text(label) },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        colors = TextFieldDefaults.outlinedTextFieldColors(textColor = C.text, cursorColor = C.accent,
            focusedBorderColor = C.accent, unfocusedBorderColor = C.line, focusedLabelColor = C.accent, unfocusedLabelColor = C.dim))
}
