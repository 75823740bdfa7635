/*
 * Draws a compact music player card with a cassette thumbnail, scrolling title and artist, a
 * play/pause toggle, optional previous/next and send buttons, a seek bar with elapsed and total
 * times, and optional library controls. Taps and seeks go back to the caller through callbacks,
 * and playback position and duration are read from the passed VoicePlaybackState. While the user
 * drags the seek bar, a local override replaces the playback position, and the new position is
 * only reported when the drag ends.
 */
package com.welrilio.messenger.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.VoicePlaybackState

/**
 * total uses the state's duration when it is positive, otherwise the durationMs parameter raised
 * to at least 1, so the division never divides by zero. For example, null state duration and
 * durationMs 0 give total 1. Because seekOverride is remembered per key, switching tracks drops
 * any unfinished drag. Art width is 28% of the available width, clamped to 84–104dp: 300dp gives
 * 84dp, and 400dp gives 112dp, clamped to 104dp.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompactMusicPlayer(key:String,title:String,artist:String,durationMs:Int,state:VoicePlaybackState,onToggle:()->Unit,onSeek:(Float)->Unit,enabled:Boolean=true,onSend:(()->Unit)?=null,onPrevious:(()->Unit)?=null,onNext:(()->Unit)?=null,streaming:Boolean=false,libraryControls:(@Composable ()->Unit)?=null) { val text=AppAppearance.tokens.text; val accent=AppAppearance.tokens.chat.accent; /* slider position while dragging, cleared when the drag ends */ var seekOverride by remember(key){mutableStateOf<Float?>(null)}; val total=state.durationMs?.takeIf{it>0}?:durationMs.coerceAtLeast(1); val progress=seekOverride?:(state.position.toFloat()/total).coerceIn(0f,1f); Surface(Modifier.fillMaxWidth().testTag("compact-music-player"),RoundedCornerShape(18.dp),color=AppAppearance.tokens.background,contentColor=text,border=BorderStroke(1.5.dp,accent.copy(alpha=.80f))) { Column(Modifier.padding(horizontal=12.dp,vertical=8.dp)) { BoxWithConstraints(Modifier.fillMaxWidth()) { Row(horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.CenterVertically) { val artWidth=(this@BoxWithConstraints.maxWidth*.28f).coerceIn(84.dp,104.dp); CassetteThumbnail(key,state,durationMs,Modifier.width(artWidth)); Column(Modifier.weight(1f).padding(horizontal=8.dp),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){
 // Title above artist, in the column that takes the width left over by the art and buttons.
 MusicMarqueeText(title,style=MaterialTheme.typography.titleSmall)
 MusicMarqueeText(artist,style=MaterialTheme.typography.bodySmall)
}; onPrevious?.let{IconButton(onClick=it,modifier=Modifier.semantics{contentDescription=uiText(R.string.music_previous,"Предыдущий трек")},enabled=enabled){ }}; FilledIconButton(onClick=onToggle,enabled=enabled,modifier=Modifier.size(48.dp).testTag("compact-music-toggle"),colors=IconButtonDefaults.filledIconButtonColors(containerColor=MaterialTheme.colorScheme.primary,contentColor=MaterialTheme.colorScheme.onPrimary)){ MusicPlaybackControlIcon(state,streaming,MaterialTheme.colorScheme.onPrimary)}; onNext?.let{IconButton(onClick=it,modifier=Modifier.semantics{contentDescription=uiText(R.string.music_next,"Следующий трек")},enabled=enabled){ }} } }
 // The seek column takes the remaining width, so an optional send button sits at its right.
 Row(verticalAlignment=Alignment.CenterVertically){Column(Modifier.weight(1f)){
 // Seeking is enabled only when the state reports a positive duration, even if total fell back to
 // the parameter. The empty thumb leaves only the custom track, filled to slider.value and dimmed
 // to 0.38 alpha when disabled. Drags only update the override, and onSeek receives a single 0–1
 // fraction when the drag finishes.
 Slider(value=progress,onValueChange={seekOverride=it},enabled=enabled&&(state.durationMs?:0)>0,thumb={},track={slider->Box(Modifier.fillMaxWidth().height(16.dp).clip(RoundedCornerShape(8.dp)).background(text.copy(alpha=.22f))){Box(Modifier.fillMaxWidth(slider.value.coerceIn(0f,1f)).fillMaxHeight().background(accent.copy(alpha=if(!enabled||(state.durationMs?:0)<=0)0.38f else 1f)))}},onValueChangeFinished={seekOverride?.let(onSeek);seekOverride=null},modifier=Modifier.fillMaxWidth().height(30.dp).testTag("compact-music-seek").semantics{contentDescription=uiText(R.string.music_seek_position,"Позиция воспроизведения")})
 // Elapsed time is total × progress, so it follows the drag. For total 185000 and progress 0.5,
 // this shows "1:32" against "3:05".
 Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.Top){Text(musicTime((total*progress).toInt()),style=MaterialTheme.typography.labelSmall);Text(musicTime(total),style=MaterialTheme.typography.labelSmall)}
}; onSend?.let{Button(onClick=it,enabled=enabled,modifier=Modifier.padding(start=12.dp).testTag("music-send-preview"),colors=ButtonDefaults.buttonColors(containerColor=MaterialTheme.colorScheme.primary,contentColor=MaterialTheme.colorScheme.onPrimary)){}} }
 // The divider and library controls appear only when libraryControls is supplied.
 libraryControls?.let{HorizontalDivider(Modifier.padding(start=0.dp,top=7.dp,end=0.dp,bottom=3.dp),color=text.copy(alpha=.16f));it()} } } }
/**
 * Negative input shows "0:00". Minutes are not folded into hours, so 3725000 ms gives "62:05".
 * Integer division truncates partial seconds.
 */
fun musicTime(ms:Int)="${ms.coerceAtLeast(0)/60000}:${(ms.coerceAtLeast(0)/1000%60).toString().padStart(2,'0')}"
