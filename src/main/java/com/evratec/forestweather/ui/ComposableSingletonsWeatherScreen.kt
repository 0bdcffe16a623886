/*
 * Holds a fixed set of composable lambdas as properties of one object, so each is created once
 * when the object initializes and the same instance can be passed as slot content, such as an
 * icon, a button label, a list item or a card body. The lambda types decide where each may run:
 * plain ones fit any slot, LazyItemScope ones are lazy list items, the RowScope one fits a
 * row-shaped slot and the ColumnScope ones a column-shaped slot. None take parameters or keep
 * state. Colors and type styles are read from MaterialTheme when a lambda is invoked, so they
 * follow the theme that wraps the call site.
 */
package com.evratec.forestweather.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evratec.forestweather.R
import java.time.Year

/**
 * The receiver-typed lambdas below never use their scope receiver, and the properties are plain
 * object members, so both lint warnings are silenced for the whole object.
 */
@Suppress("NonJvmStaticInObject", "UnusedReceiverParameter")
object ComposableSingletonsWeatherScreen {
    /**
     * Draws the emblem drawable in a 38dp square, where Fit scales it to fit inside the box
     * without cropping. The 10dp start and 2dp end padding leave more room on the leading side
     * than before whatever follows it.
     */
    internal val emblemIcon: @Composable () -> Unit = @Composable {
            Image(
                painter = painterResource(R.drawable.emblem_ajk),
                contentDescription = "AJK Forest Department",
                modifier = Modifier
                    .padding(start = 10.dp, end = 2.dp)
                    .size(38.dp),
                contentScale = ContentScale.Fit
            )
        }

    /**
     * Because the property holds a single lambda instance, every caller that passes it as an icon
     * slot gets the same object, tinted with the theme primary color.
     */
    internal val refreshIcon: @Composable () -> Unit = @Composable {
            Icon(
                Icons.Filled.Refresh,
                contentDescription = "Refresh",
                tint = MaterialTheme.colorScheme.primary
            )
        }

    /**
     * Uses the same primary tint as refreshIcon. The content description is the text that
     * accessibility services announce for this icon.
     */
    internal val menuIcon: @Composable () -> Unit = @Composable {
            Icon(
                Icons.Filled.MoreVert,
                contentDescription = "Menu",
                tint = MaterialTheme.colorScheme.primary
            )
        }

    /**
     * The same sentence appears in noHazardsCard. Edit both together so the two copies stay
     * identical.
     */
    internal val noHazardsText: @Composable () -> Unit = @Composable {
        // onSurfaceVariant with bodySmall is the muted secondary-text style that aboutText and the
        // disclaimer body paragraphs also use.
        Text(
            "No hazard thresholds are currently met for this location. Checks run every two hours in the background when alerts are switched on.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Wraps the noHazardsText sentence in a SectionCard. The eyebrow and title strings are passed
     * as given, and the trailing lambda is passed as the card's last argument.
     */
    internal val noHazardsCard: @Composable LazyItemScope.() -> Unit = @Composable {
            SectionCard(
                eyebrow = "Active hazards",
                title = "Nothing flagged right now"
            ) {
                Text(
                    "No hazard thresholds are currently met for this location. Checks run every two hours in the background when alerts are switched on.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

    /**
     * forecastDisclaimer, alertsDisclaimer and aboutDisclaimer render the same card. Each is kept
     * as its own instance for a separate call site, so changing one does not change the others.
     */
    internal val forecastDisclaimer: @Composable LazyItemScope.() -> Unit = @Composable { DisclaimerCard() }
    internal val alertsDisclaimer: @Composable LazyItemScope.() -> Unit = @Composable { DisclaimerCard() }

    /**
     * Only calls DepartmentCard with no arguments. aboutDepartment does the same for its own call
     * site.
     */
    internal val forecastDepartment: @Composable LazyItemScope.() -> Unit = @Composable { DepartmentCard() }

    /**
     * This text is repeated in aboutCard. Keep the two copies identical when editing the wording.
     */
    internal val aboutText: @Composable () -> Unit = @Composable {
        // The string is joined from four literals. The \n\n in the third piece leaves a blank
        // line, so the last two sentences appear as their own paragraph.
        Text(
            "Six independent national weather models are blended on the device, and the spread between them is shown as a confidence figure. " +
                "Hazard ratings use published formulas: the Angstrom and Hot-Dry-Windy fire indices, Himalayan rainfall intensity-duration thresholds for landslides, SPC's Significant Hail Parameter, and IMD criteria for heat waves and rainfall intensity. " +
                "Terrain comes from a digital elevation model.\n\n" +
                "Nothing here replaces a ground assessment. Treat every rating as a prompt to look, not a verdict.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Follows the same SectionCard pattern as noHazardsCard, with an about-the-app eyebrow and
     * title around the shared wording.
     */
    internal val aboutCard: @Composable LazyItemScope.() -> Unit = @Composable {
            SectionCard(
                eyebrow = "About this app",
                title = "How the forecasts are produced"
            ) {
                Text(
                    "Six independent national weather models are blended on the device, and the spread between them is shown as a confidence figure. " +
                        "Hazard ratings use published formulas: the Angstrom and Hot-Dry-Windy fire indices, Himalayan rainfall intensity-duration thresholds for landslides, SPC's Significant Hail Parameter, and IMD criteria for heat waves and rainfall intensity. " +
                        "Terrain comes from a digital elevation model.\n\n" +
                        "Nothing here replaces a ground assessment. Treat every rating as a prompt to look, not a verdict.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

    /**
     * Typed with a RowScope receiver, so this label can be passed directly wherever a row-shaped
     * content slot is expected.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = @Composable { Text("Retry") }
    internal val aboutDisclaimer: @Composable LazyItemScope.() -> Unit = @Composable { DisclaimerCard() }

    internal val aboutDepartment: @Composable LazyItemScope.() -> Unit = @Composable { DepartmentCard() }

    /**
     * Lays out a nested Column with 16dp padding on every side: a header row, then three
     * paragraphs separated by 10dp spacers. The inner Column, not the outer ColumnScope receiver,
     * stacks the children.
     */
    internal val disclaimerContent: @Composable ColumnScope.() -> Unit = @Composable {
            Column(modifier = Modifier.padding(16.dp)) {
                // CenterVertically lines up the 18dp icon with the middle of the bold title text
                // rather than its top edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With a null contentDescription, screen readers skip the icon and read only
                    // the title text beside it.
                    Icon(
                        Icons.Filled.Info, contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.secondary
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Decision support, not an official warning",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall
                    )
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    "Official weather warnings for Pakistan are issued by the Pakistan Meteorological Department (PMD) and the National Disaster Management Authority (NDMA). " +
                        "This app is not one of them and does not replace them.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    "Ratings here are computed from open global model output using published formulas. The models are 11–25 km, too coarse to resolve an individual valley, " +
                        "a cloudburst cell or a single hillside. The landslide screen knows rainfall and terrain, but not soil depth, geology, drainage, road cuts or past failures. " +
                        "The fire indices read weather only, not fuel load or moisture.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(10.dp))
                // Only this closing paragraph switches to onSurface with Medium weight. This sets
                // it apart from the two onSurfaceVariant paragraphs above it.
                Text(
                    "Treat every rating as a prompt to inspect a site, not a verdict on it. For decisions affecting life or property, confirm against PMD and NDMA.",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

    internal val departmentContent: @Composable ColumnScope.() -> Unit = @Composable {
            // fillMaxWidth lets CenterHorizontally center the children across the whole available
            // width instead of inside a column only as wide as its widest child.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This uses the same drawable as emblemIcon at 136dp instead of 38dp. Fit scales
                // it without cropping.
                Image(
                    painter = painterResource(R.drawable.emblem_ajk),
                    contentDescription = "AJK Forest Department emblem",
                    modifier = Modifier.size(136.dp),
                    contentScale = ContentScale.Fit
                )
                // Spacing narrows as the lines group more tightly: 10dp after the emblem, 4dp
                // before the motto line and 2dp before the line under it. This keeps the two motto
                // lines together as one unit.
                Spacer(Modifier.height(10.dp))
                Text(
                    "Azad Jammu & Kashmir Forest Department",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(4.dp))
                // The literal is shown exactly as written, including its double space. Primary
                // color at titleMedium makes it the most prominent text in the block after the
                // emblem.
                Text(
                    "سرسبز کشمیر  ہمارا عزم",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    "A green Kashmir is our resolve",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )

                // 18dp above and 14dp below the divider separate the department block from the
                // credit block that follows.
                Spacer(Modifier.height(18.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
                Spacer(Modifier.height(14.dp))

                Text(
                    "Made by Alex Morgan",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // No spacer separates the name line from this role line, so the two sit stacked
                // directly as one credit.
                Text(
                    "Conservator Forest",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(Modifier.height(4.dp))
                // Year.now() reads the system clock in the default time zone each time this lambda
                // composes. The value is not remembered, so the year shown follows the device at
                // composition time rather than being fixed.
                Text(
                    "© ${Year.now().value} All rights reserved",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
}
