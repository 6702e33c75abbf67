// Runs in generate-sources (gmavenplus). Plain Maven can't take AndroidX AARs, so this walks the
// POMs of the roots named in the pom's android.compile and android.test properties (the highest
// version of a module wins), unpacks each AAR under target/aar, puts its jars on the class path,
// compiles the app's and the AARs' resources with Debian's aapt, and tells Robolectric where they are.
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact as MavenArtifact
import org.apache.maven.artifact.handler.ArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest

def system = session.container.lookup(RepositorySystem)
def jarHandler = session.container.lookup(ArtifactHandler, 'jar')
def repos = project.remoteProjectRepositories
def target = new File(project.build.directory)
def resolve = { String coords ->
    system.resolveArtifact(session.repositorySession, new ArtifactRequest(new DefaultArtifact(coords), repos, null)).artifact.file
}
def taken = project.artifacts.findAll { it.type == 'jar' }.collect { "$it.groupId:$it.artifactId".toString() } as Set

def newer = { String a, String b -> !b || new ComparableVersion(a) > new ComparableVersion(b) }
def coordinates = { it.artifact.with { "$groupId:$artifactId:${version.replaceAll(/[\[\]()]/, '').split(',')[0]}".toString() } }
// A POM's dependencyManagement pins its sibling modules: a module it names is taken at least at
// that version.
def floors = [:]

def walk = { String roots ->
    def chosen = [:]
    def queue = roots.split(',')*.trim().findAll()
    while (queue) {
        def (group, name, version) = queue.remove(0).split(':')
        def key = "$group:$name".toString()
        if (newer(floors[key] ?: version, version)) version = floors[key]
        if (key in taken || !newer(version, chosen[key])) continue
        chosen[key] = version
        def request = new ArtifactDescriptorRequest(new DefaultArtifact("$key:pom:$version"), repos, null)
        def descriptor = system.readArtifactDescriptor(session.repositorySession, request)
        descriptor.managedDependencies.collect(coordinates).each {
            def (floorGroup, floorName, floor) = it.split(':')
            def floorKey = "$floorGroup:$floorName".toString()
            if (newer(floor, floors[floorKey])) {
                floors[floorKey] = floor
                if (chosen[floorKey]) queue << it
            }
        }
        queue.addAll(descriptor.dependencies.findAll { it.scope in ['compile', 'runtime'] && !it.optional }.collect(coordinates))
    }
    taken += chosen.keySet()
    chosen
}

def artifacts = new LinkedHashSet(project.artifacts)
def resDirs = []
def packages = []
[compile: walk(project.properties['android.compile']), test: walk(project.properties['android.test'])].each { scope, modules ->
    modules.each { key, version ->
        def (group, name) = key.split(':')
        def packaging = (resolve("$key:pom:$version").text =~ /<packaging>(\w+)</).with { it.find() ? it.group(1) : 'jar' }
        def jars = []
        if (packaging == 'aar') {
            def dir = new File(target, "aar/$group/$name")
            new ZipFile(resolve("$key:aar:$version")).withCloseable { zip ->
                zip.entries().findAll { !it.directory }.each { entry ->
                    def file = new File(dir, entry.name)
                    file.parentFile.mkdirs()
                    file.bytes = zip.getInputStream(entry).bytes
                }
            }
            jars = ([new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.toList() ?: [])).findAll { it.exists() }
            def res = new File(dir, 'res')
            if (res.directory) {
                // aapt 1 knows neither the shorthand <id name=.../> nor API 31's android:lStar.
                res.eachFileRecurse { file ->
                    if (file.name.endsWith('.xml') && file.parentFile.name.startsWith('values')) {
                        file.text = file.text.replaceAll(/<id name=/, '<item type="id" name=')
                            .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                    }
                }
                resDirs << res.path
            }
            if (new File(dir, 'R.txt').length() > 0) {
                packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
            }
        } else if (packaging != 'pom') {
            jars = [resolve("$key:jar:$version")]
        }
        jars.eachWithIndex { jar, index ->
            def artifact = new MavenArtifact(group, name, version, scope, 'jar', index ? jar.name - '.jar' : null, jarHandler)
            artifact.file = jar
            artifacts << artifact
        }
    }
}
project.resolvedArtifacts = artifacts

def generated = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
generated.mkdirs()
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
               '-I', project.properties['android.framework'], '-M', manifest.path, '-S', 'src/main/res'] +
        resDirs.collectMany { ['-S', it] } +
        ['-F', apk.path, '-J', generated.path, '--extra-packages', packages.unique().join(':')]
def process = command.execute(null, project.basedir)
process.waitForProcessOutput(System.out, System.err)
if (process.exitValue() != 0) {
    throw new IllegalStateException("aapt failed: ${command.join(' ')}")
}
// src/main/java holds the app's own R.
new File(generated, 'com/cyvolia/blocky/R.java').delete()
project.addCompileSourceRoot(generated.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\n" +
        "android_custom_package=com.cyvolia.blocky\n"
