/*
 * Shows the dropdown of actions for one member, opened and closed through a caller-owned expanded
 * flag. Every item clears that flag before it acts. The view item hands the member to onProfile.
 * The other items pass a confirmation message and a JSON command to onCommand through
 * confirmTransfer, confirmRole or confirmRemove. For an "owner" member only the view item is
 * built.
 */
package com.welrilio.messenger.ui

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.R
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.network.Participant
import org.json.JSONObject

@Composable
internal fun MemberMenu(
    chat: SocialConversation,
    member: Participant,
    expanded: MutableState<Boolean>,
    onProfile: (Participant) -> Unit,
    onCommand: (String, JSONObject) -> Unit
) {
    // Tapping outside the menu closes it by writing false into the same state the caller passed
    // in.
    DropdownMenu(expanded.value, { expanded.value = false }) {
        DropdownMenuItem(
            { Text(AppText.get(R.string.action_view)) },
            {
                // The menu closes before the callback runs, so it does not stay open whatever the
                // callback does.
                expanded.value = false
                onProfile(member)
            }
        )
        // Ownership transfer, role change and removal are built only for non-owners, so an owner's
        // row never offers these three commands.
        if (member.role != "owner") {
            DropdownMenuItem(
                { Text(AppText.get(R.string.action_transfer_owner)) },
                {
                    expanded.value = false
                    confirmTransfer(chat, member, onCommand)
                }
            )
            DropdownMenuItem(
                {
                    Text(
                        if (member.role == "admin") {
                            AppText.get(R.string.action_make_member)
                        } else {
                            AppText.get(R.string.action_make_admin)
                        }
                    )
                },
                {
                    expanded.value = false
                    confirmRole(chat, member, onCommand)
                }
            )
            DropdownMenuItem(
                { Text(AppText.get(R.string.action_remove_member)) },
                {
                    expanded.value = false
                    confirmRemove(chat, member, onCommand)
                }
            )
        }
    }
}
