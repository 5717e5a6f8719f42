document.addEventListener('WindVaneReady', function (ev) {
    document.getElementById('title').textContent += ' (ready ' + ev.param.version + ')';
});
