document.addEventListener('DOMContentLoaded', function () {
    document.getElementById('title').textContent += ' (offline)';
});
