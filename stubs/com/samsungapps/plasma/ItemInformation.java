// Stand-in for Samsung's Plasma purchase library (a billing service, not available here): an
// item of the item group, only as PlasmaListener's type needs it.
package com.samsungapps.plasma;

public class ItemInformation
{
}
