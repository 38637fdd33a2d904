package demo.view
