function $(id) {
    return document.getElementById(id);
}

// Lists the chosen category's files, each with a link that downloads it.
function loadFiles() {
    fetch('/files?category=' + $('category').value)
        .then(function (response) { return response.json(); })
        .then(function (files) {
            var list = $('files');
            list.innerHTML = '';
            files.forEach(function (file) {
                var link = document.createElement('a');
                link.href = '/download?path=' + encodeURIComponent(file.path);
                link.textContent = file.name;
                var item = document.createElement('li');
                item.appendChild(link);
                item.appendChild(document.createTextNode(' ' + file.size + ' B'));
                list.appendChild(item);
            });
        });
}

$('category').onchange = loadFiles;

$('upload').onclick = function () {
    var file = $('file').files[0];
    if (!file) return;
    var form = new FormData();
    form.append('file', file);
    fetch('/upload', {method: 'POST', body: form}).then(function () {
        alert(file.name + ' uploaded');
    });
};

$('send').onclick = function () {
    fetch('/message', {method: 'POST', body: $('message').value});
    $('message').value = '';
};

loadFiles();
