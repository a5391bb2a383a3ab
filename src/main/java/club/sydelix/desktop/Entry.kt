package club.sydelix.desktop

// Елемент бокового списку: друг ([FriendItem]) або група. Спільні ключі для сортування
// та фільтрації, а сам елемент несемо для відмальовки рядка.
internal sealed class Entry(val sortKey: String, val unread: Int, val key: String, val haystack: String) {
    /**
     * Friends match the filter on name plus aboutMe; groups match on name only. Sort keys are
     * lowercased, so ordering ignores case.
     */
    class Friend(val f: FriendItem) :
        Entry(f.name.lowercase(), f.unread, f.id, "${f.name} ${f.aboutMe}".lowercase())
    class Group(val g: GroupItem) :
        Entry(g.name.lowercase(), g.unread, g.key, g.name.lowercase())
}
