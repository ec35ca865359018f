/*
 * Shows a static page with a toolbar and a question line whose tail is highlighted and which opens
 * an FAQ page when tapped.
 */
package com.belvodex.kktv.ui.page.activity

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.belvodex.kktv.R
import app.text.SpannableTextBuilder
import app.action.UrlAction

class PrimeRightActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prime_right)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowHomeEnabled(true)
        }

        // Highlight the part of the text after the first space.
        val textQA = findViewById<TextView>(R.id.textQA)
        val question = getString(R.string.prime_right_qa)
        // For a string such as "Need help?" the space is at 4, so the builder gets 4 and a count
        // of 10 - 4 = 6, running to the end.
        val questionSplit = question.indexOf(' ')
        textQA.text = SpannableTextBuilder.build(textQA.context, question, R.color.white, textQA.textSize.toInt(), questionSplit, question.length - questionSplit)
        // The listener is on the whole view, so a tap anywhere on the text opens the link.
        textQA.setOnClickListener(UrlAction().setUrl("https://service.example/faq"))

    }

    override fun onLoadData() {
        // The page needs no data, so loading is reported as done right away.
        onLoadComplete(true)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
