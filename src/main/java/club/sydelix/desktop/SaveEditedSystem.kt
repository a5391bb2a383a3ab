/*
 * Applies profile edits for one system by comparing each field with its state and posting name and
 * about text separately, then recording the name locally.
 */
package club.sydelix.desktop

import androidx.compose.runtime.MutableState

import club.sydelix.shared.PeersApi
import club.sydelix.shared.PeersClubSystem
import club.sydelix.shared.PeersClubSystems

import org.json.JSONObject

// Sends only the changed fields to the server; request failures are ignored.
internal suspend fun saveEditedSystem(
    name: String,
    about: String,
    system: PeersClubSystem,
    profileName: MutableState<String>,
    uuid: String,
    aboutMe: MutableState<String>,
) {
    // Each post is wrapped on its own, so a failed name update still lets the about-text update
    // run.
    if (name != profileName.value) {
        runCatching {
            PeersApi.postAt(
                system.url,
                "update_peer_name",
                JSONObject().put("uuid", uuid).put("name", name),
            )
        }
    }
    if (about != aboutMe.value) {
        runCatching {
            PeersApi.postAt(
                system.url,
                "update_peer_about_me",
                JSONObject().put("uuid", uuid).put("about_me", about),
            )
        }
    }
    // Runs even when the name is unchanged or its post failed, so the local name can differ from
    // the server's.
    PeersClubSystems.setProfileName(system.id, name)
}
